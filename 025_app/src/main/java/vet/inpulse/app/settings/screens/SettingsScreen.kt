/*
 * Renders the root settings screen. It reads each preference from the injected AppPreferences as
 * Compose state and passes the values into SettingsView. Each callback either calls an
 * AppPreferences setter or opens a sub-screen through the Voyager navigator. After a setter runs,
 * the collected flows emit the new value and this screen recomposes with it. On each composition
 * the screen also sets the shared top bar (a title plus a close-window button) and empties the FAB
 * slot, so the order of these calls does not matter.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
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

import vet.inpulse.app.BuildConfiguration
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.settings.views.SettingsView
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.data.LanguageOptions.Companion.toLocale

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalFabState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * A Voyager Screen with no fields. All of its state comes from AppPreferences and from composition
 * locals.
 */
class SettingsScreen : Screen {

    @Composable
    override fun Content() {
        // The same injected instance serves for both reads (its state flows) and writes (its
        // setters), so the view shows whatever this screen sets.
        val preferencesVM = koinInject<AppPreferences>()
        val locale by preferencesVM.locale.collectAsState()
        // Keyed on locale, so the LanguageOptions value is derived again only when the collected
        // locale changes.
        val languageOptions by remember(locale) {
            derivedStateOf { LanguageOptions.fromLocale(locale) }
        }
        val experimentalModeEnabled by preferencesVM.experimentalModeEnabled.collectAsState()
        val keepAcquisitionBarsVisible by preferencesVM.keepAcquisitionBarsVisible.collectAsState()
        val selectedTemperatureUnit by preferencesVM.selectedTemperatureUnit.collectAsState()
        val pdfGenerationEngine by preferencesVM.pdfGenerationEngine.collectAsState()

        // Uses remember with no key, so the platform check runs once for this composition and then
        // stays fixed.
        val showPdfGenerationEngineSetting = remember { NativePlatform.current is KotlinPlatform.Desktop }
        // Remembered once; the channel name is the build's publish type, so the value never
        // changes while this screen is shown.
        val channel = remember { DistributionChannel.fromPublishType(BuildConfiguration.PUBLISH_TYPE) }
        // currentOrThrow throws if no Navigator is provided, so this screen must be hosted inside
        // one.
        val navigator = LocalNavigator.currentOrThrow

        // Pushes the screen unless it is already on top; keeps at most one settings sub-screen on the stack.
        fun navigateTo(navigator: Navigator, screen: Screen) {
            if (navigator.lastItemOrNull?.key == screen.key) return
            // Example: with the stack [Settings, Theme], opening Audio finds different keys, so
            // size 2 > 1 pops Theme and then pushes Audio, giving [Settings, Audio].
            if (navigator.size > 1) navigator.pop()
            navigator.push(screen)
        }

        // Keyed only on experimentalModeEnabled, because the platform and the remembered channel
        // do not change here. Turning experimental mode on or off rebuilds the derived flag.
        val showDistributionChannelSettings by remember(experimentalModeEnabled) {
            derivedStateOf {
                // All three must hold: desktop, experimental mode on, and a channel other than
                // PRODUCTION. A production build keeps the row hidden.
                NativePlatform.current is KotlinPlatform.Desktop &&
                        experimentalModeEnabled &&
                        channel != DistributionChannel.PRODUCTION
            }
        }

        // Like the navigator, this must be provided by an enclosing composition. The close action
        // below uses it to close the window instead of popping the stack.
        val windowController = LocalWindowController.currentOrThrow

        // Runs on every composition, so the shared top bar shows this screen's title and close
        // button while it is displayed.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.settings),
            actions = {
                IconButton(
                    onClick = {
                        windowController.close()
                    }
                ) {
                    // A null content description gives the close icon no accessibility label.
                    Icon(Icons.Rounded.Close, null)
                }
            }
        )

        // Sets empty FAB content, so no action left by another screen shows here.
        LocalFabState.currentOrThrow.setFab { }

        // Experimental mode is always offered as user-changeable here. Value callbacks go straight
        // to AppPreferences setters, while every open request goes through navigateTo. The null
        // arguments to some sub-screen constructors are passed on unchanged.
        SettingsView(
            modifier = Modifier.fillMaxSize(),
            userCanEnabledExperimentalMode = true,
            selectedLanguage = languageOptions,
            experimentalModeEnabled = experimentalModeEnabled,
            keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
            selectedTemperatureUnit = selectedTemperatureUnit,
            pdfGenerationEngine = pdfGenerationEngine,
            showPdfGenerationEngineSetting = showPdfGenerationEngineSetting,
            currentDistributionChannel = channel,
            showDistributionChannelSettings = showDistributionChannelSettings,
            onOpenEcgSamplingFrequencySettingsRequest = {
                navigateTo(navigator, EcgSamplingFrequencySettingsScreen())
            },
            onOpenPowerGridFrequencySettingsRequest = {
                navigateTo(navigator, PowerGridFrequencySettingsScreen())
            },
            onOpenBindDeviceSettingsRequest = {
                navigateTo(navigator, BindDeviceSettingsScreen())
            },
            onLanguageChanged = {
                preferencesVM.setLocale(it.toLocale())
            },
            onOpenThemeSettingsRequest = {
                navigateTo(navigator, ThemeSettingsScreen())
            },
            onOpenLeadsDisplayPatternSettingsRequest = {
                navigateTo(navigator, LeadsDisplayPatternSettingsScreen())
            },
            onOpenEcgAnalysisFiltersSettingsRequest = {
                navigateTo(navigator, EcgAnalysisFiltersSettingsScreen(null, null))
            },
            onOpenEcgAnalysisSettingsRequest = {
                navigateTo(navigator, EcgAnalysisSettingsScreen())
            },
            onOpenPhraseBankRequest = {
                navigateTo(navigator, PhraseBankListScreen(null))
            },
            onExperimentalModeChanged = preferencesVM::setExperimentalMode,
            onKeepAcquisitionBarsVisibleChanged = preferencesVM::setKeepAcquisitionBarsVisible,
            onOpenChartsSettingsRequest = {
                navigateTo(navigator, ChartSettingsScreen())
            },
            onOpenAudioSettingsRequest = {
                navigateTo(navigator, AudioSettingsScreen())
            },
            onOpenAcquisitionAlarmsBySpeciesSettingsRequest = {
                navigateTo(navigator, AlertSettingsScreen(null))
            },
            onSelectedTemperatureUnitChanged = preferencesVM::setSelectedTemperatureUnit,
            onPdfGenerationEngineChanged = preferencesVM::setPdfGenerationEngine,
            onOpenDistributionChannelSettingsRequest = {
                navigateTo(navigator, DistributionChannelSettingsScreen())
            },
            onOpenAdvancedSettingsRequest = {
                navigateTo(navigator, AdvancedSettingsScreen())
            },
        )
    }
}
