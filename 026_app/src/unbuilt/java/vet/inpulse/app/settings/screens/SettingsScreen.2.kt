/*
 * Renders the settings page: it reads preferences from the injected AppPreferences as Compose
 * state, works out the language and whether the distribution-channel setting is enabled, sets up
 * the top bar and FAB, and then hands everything to SettingsView. Each callback either writes a
 * preference back to AppPreferences or opens a sub-screen through navigateTo. Preference writes
 * come back through the collected flows and cause a recomposition with the new values.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import zalnenex.app.generated.resources.settings

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.settings.views.SettingsView
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class SettingsScreen : Screen {
    @Composable override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        val locale by preferencesVM.locale.collectAsState()
        // Keyed on locale so the LanguageOptions mapping is rebuilt only when the locale value
        // changes.
        val language by remember(locale) {
            derivedStateOf { LanguageOptions.fromLocale(locale) }
        }
        val experimentalModeEnabled by preferencesVM.experimentalModeEnabled.collectAsState()
        val distributionChannelSelected by preferencesVM.selectedTemperatureUnit.collectAsState()
        // Wrapped in remember so the channel is resolved once and kept across recompositions.
        val distributionChannel = remember { DistributionChannel.fromPublishType("production") }
        val navigator = LocalNavigator.currentOrThrow

        // Recreated whenever experimentalModeEnabled changes. On a non-Desktop platform the result
        // is false; on Desktop it is false for PRODUCTION and otherwise follows experimental mode
        // (non-production and experimental on gives true).
        val enableSettingDistributionChannel by remember(experimentalModeEnabled) {
            derivedStateOf {
                if (NativePlatform.current !is KotlinPlatform.Desktop) false
                else if (distributionChannel == DistributionChannel.PRODUCTION) false
                else experimentalModeEnabled
            }
        }

        val windowController = LocalWindowController.currentOrThrow
        // The back arrow closes the window through windowController instead of popping the
        // navigator, so it leaves the whole settings window.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.settings),
            leading = {
                IconButton(onClick = { windowController.close() }) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                }
            },
        )

        // Passes empty FAB content, so this screen supplies nothing for the floating action button
        // slot.
        LocalFabState.currentOrThrow.setFab {}

        // Click callbacks go through navigateTo. The change callbacks write to AppPreferences, and
        // the new values come back here through collectAsState.
        SettingsView(
            modifier = Modifier.fillMaxSize(),
            isPlatformColorSet = true,
            language = language,
            experimentalModeEnabled = experimentalModeEnabled,
            temperatureUnit = distributionChannelSelected,
            distributionChannel = distributionChannel,
            enableSettingDistributionChannel = enableSettingDistributionChannel,
            onEcgSamplingFrequencyClick = { navigator.navigateTo(EcgSamplingFrequencySettingsScreen()) },
            onPowerGridFrequencyClick = { navigator.navigateTo(PowerGridFrequencySettingsScreen()) },
            onBindDeviceClick = { navigator.navigateTo(BindDeviceSettingsScreen()) },
            onLocaleChange = { preferencesVM.setLocale(LanguageOptions.toLocale(it)) },
            onThemeClick = { navigator.navigateTo(ThemeSettingsScreen()) },
            onLeadsDisplayPatternClick = { navigator.navigateTo(LeadsDisplayPatternSettingsScreen()) },
            onEcgAnalysisFiltersClick = {
                navigator.navigateTo(
                    EcgAnalysisFiltersSettingsScreen(null, null)
                )
            },
            onEcgAnalysisClick = { navigator.navigateTo(EcgAnalysisSettingsScreen()) },
            onPhraseBankClick = { navigator.navigateTo(PhraseBankListScreen(null)) },
            onExperimentalModeChange = preferencesVM::setExperimentalMode,
            onChartClick = { navigator.navigateTo(ChartSettingsScreen()) },
            onAlertClick = { navigator.navigateTo(AlertSettingsScreen(null)) },
            onTemperatureUnitChange = preferencesVM::setSelectedTemperatureUnit,
            onDistributionChannelClick = { navigator.navigateTo(DistributionChannelSettingsScreen()) },
            onAdvancedClick = { navigator.navigateTo(AdvancedSettingsScreen()) }
        )
    }

    // Skips re-opening the screen already on top and keeps at most one sub-screen above the root.
    private fun Navigator.navigateTo(screen: Screen) {
        // Compares the key of the top stack item with the new screen's key; a match means no
        // change to the stack.
        if (lastItemOrNull?.key == screen.key) return
        // Example: the stack [Settings, Theme] and a Chart click give a pop to [Settings], then a
        // push to [Settings, Chart]. With only the root on the stack, nothing is popped.
        if (size > 1) pop()
        push(screen)
    }
}
