/*
 * Renders the settings screen by collecting the locale and experimental-mode flows from the
 * Koin-provided AppPreferences as Compose state. It sets the shared top bar and FAB, then passes
 * SettingsView callbacks that either write a preference or open a settings sub-screen. Every
 * sub-screen opens through one local helper, so the navigator stack stays shallow. A locale change
 * rebuilds the language options shown.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.settings.views.SettingsView
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.shared.models.Locale

class SettingsScreen : Screen {

    @Composable
    override fun Content() {
        val preferencesVM: AppPreferences = koinInject()
        // Collecting as state makes the screen recompose whenever the stored locale or
        // experimental flag changes.
        val locale: Locale by preferencesVM.locale.collectAsState()
        // Keying remember on locale creates a new derivedStateOf only when the locale value
        // changes, so fromLocale is not rerun on unrelated recompositions.
        val languageOptions by remember(locale) { derivedStateOf { LanguageOptions.fromLocale(locale) } }

        val experimentalModeEnabled by preferencesVM.experimentalModeEnabled.collectAsState()

        val navigator = LocalNavigator.currentOrThrow

        // Skips if the screen is already on top; otherwise replaces the current sub-screen instead of stacking
        fun navigateTo(screen: Screen) {
            // Compares Voyager screen keys, so tapping the entry already on top does nothing
            // instead of pushing a duplicate.
            if (navigator.lastItemOrNull?.key == screen.key) {
                return
            }
            // The bottom entry is never popped: with a stack of two entries, opening charts pops
            // the second and pushes charts, leaving two; with one entry, nothing is popped and the
            // stack grows to two.
            if (navigator.size > 1) {
                navigator.pop()
            }
            navigator.push(screen)
        }

        val windowController = LocalWindowController.currentOrThrow

        // The close button closes the window through the window controller instead of popping the
        // navigator.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.settings),
            false,
            leadingContent = {
                IconButton(onClick = { windowController.close() }) {
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
                }
            }
        )
        // Passes empty content to the shared FAB state for this screen.
        LocalFabState.currentOrThrow.setFab {}

        // Each callback is wrapped in remember keyed on navigator or preferencesVM, so
        // SettingsView keeps the same lambda instances across recompositions until those objects
        // change; the locale callback maps the chosen option back with LanguageOptions.toLocale
        // before saving.
        SettingsView(
            modifier = Modifier.fillMaxSize(),

            languageOptions = languageOptions,

            experimentalModeEnabled = experimentalModeEnabled,
            onChangeExperimentalModeStatus = remember(preferencesVM) { preferencesVM::setExperimentalModeEnabled },

            onNavigateToEcgSamplingFrequencySettings = remember(navigator) { { navigateTo(EcgSamplingFrequencySettingsScreen()) } },
            onNavigateToPowerGridFrequencySettings = remember(navigator) { { navigateTo(PowerGridFrequencySettingsScreen()) } },
            onChangeLocale = remember(preferencesVM) { { preferencesVM.setLocale(LanguageOptions.toLocale(it)) } },
            onNavigateToTheme = remember(navigator) { { navigateTo(ThemeSettingsScreen()) } },
            onNavigateToEcgLeadsVisualizationPattern = remember(navigator) { { navigateTo(LeadsDisplayPatternSettingsScreen()) } },
            onNavigateToLeadsFilterSettings = remember(navigator) { { navigateTo(EcgAnalysisFiltersSettingsScreen(null, null)) } },
            onNavigateToEcgAnalysisSettings = remember(navigator) { { navigateTo(EcgAnalysisSettingsScreen()) } },
            onNavigateToPhraseBank = remember(navigator) { { navigateTo(PhraseBankListScreen(null)) } },
            onNavigateToChartSettings = remember(navigator) { { navigateTo(ChartSettingsScreen()) } },
            onNavigateToAlerts = remember(navigator) { { navigateTo(AlertSettingsScreen(null)) } }
        )
    }
}
