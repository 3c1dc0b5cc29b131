/*
 * Builds the settings screen by wiring stored app preferences and navigation callbacks into
 * SettingsView. The current locale and the experimental-mode flag are collected from an injected
 * AppPreferences, and their changes recompose the view. The screen also fills the shared top bar
 * with a title and close action, and sets the shared floating action button to empty content. Each
 * sub-screen opens through a local navigateTo helper, so the navigator stack holds at most one
 * settings sub-screen above whatever sits at its bottom.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons.Filled as MaterialIcons
import androidx.compose.material.icons.filled.Close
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
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close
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

class SettingsScreen : Screen {
    @Composable
    override fun Content() {
        // Resolved from Koin; its locale and experimentalModeEnabled flows feed the view, and its
        // setters receive the user's changes.
        val preferencesVM: AppPreferences = koinInject()

        val locale by preferencesVM.locale.collectAsState()
        // Keying remember on locale builds a new derived state only when the locale changes, so
        // LanguageOptions.fromLocale is not re-run on every recomposition.
        val languageOptions by remember(locale) {
            derivedStateOf { LanguageOptions.fromLocale(locale) }
        }

        val isExperimentalModeEnabled by preferencesVM.experimentalModeEnabled.collectAsState()

        val navigator = LocalNavigator.currentOrThrow

        // Does nothing if the screen is already on top; otherwise replaces the open sub-screen instead of stacking.
        fun Navigator.navigateTo(screen: Screen) {
            // Compares keys rather than instances because each callback below creates a fresh
            // screen object.
            if (lastItemOrNull?.key == screen.key) {
                return
            }

            // The bottom item is never popped: with [root, A], opening B gives [root, B]; with
            // only [root], B is pushed to give [root, B].
            if (size > 1) {
                pop()
            }

            push(screen)
        }

        val localWindowController = LocalWindowController.currentOrThrow

        // Set during each composition of this screen. The close button does not leave the screen
        // directly; it asks the window controller to show the exit dialog.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.settings),
            navActions = {
                Row {
                    IconButton({ localWindowController.setExitDialogVisibility(true) }) {
                        Icon(
                            imageVector = MaterialIcons.Close,
                            contentDescription = stringResource(
                                Res.string.close
                            ).lowercase(),
                        )
                    }
                }
            }
        )
        // Passes empty FAB content for this screen.
        LocalFabState.currentOrThrow.setFab { }

        // Every navigation callback goes through navigateTo. setLocale maps the chosen option back
        // to a locale with LanguageOptions.toLocale before storing it.
        SettingsView(
            modifier = Modifier.fillMaxSize(),
            languageOptions = languageOptions,
            isExperimentalModeEnabled = isExperimentalModeEnabled,
            setExperimentalModeEnabled = preferencesVM::setExperimentalMode,
            navEcgSamplingFrequency = {
                navigator.navigateTo(EcgSamplingFrequencySettingsScreen())
            },
            navPowerGridFrequency = {
                navigator.navigateTo(PowerGridFrequencySettingsScreen())
            },
            navBindDevice = {
                navigator.navigateTo(BindDeviceSettingsScreen())
            },
            setLocale = {
                preferencesVM.setLocale(LanguageOptions.toLocale(it))
            },
            navThemeSettings = {
                navigator.navigateTo(ThemeSettingsScreen())
            },
            navLeadsDisplayPatternSettings = {
                navigator.navigateTo(LeadsDisplayPatternSettingsScreen())
            },
            navEcgAnalysisFiltersSettings = {
                navigator.navigateTo(
                    EcgAnalysisFiltersSettingsScreen(null, null)
                )
            },
            navEcgAnalysisSettings = {
                navigator.navigateTo(
                    EcgAnalysisSettingsScreen()
                )
            },
            navPhraseBank = {
                navigator.navigateTo(PhraseBankListScreen(null))
            },
            navChartSettings = {
                navigator.navigateTo(ChartSettingsScreen())
            },
            navAlertSettings = {
                navigator.navigateTo(AlertSettingsScreen(null))
            }
        )
    }
}
