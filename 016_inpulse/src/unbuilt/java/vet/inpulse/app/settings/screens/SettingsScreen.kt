/*
 * Shows the settings page: it reads values from an injected AppPreferences, collects its flows as
 * Compose state, sets up the shared top bar and FAB, and renders SettingsView. Each SettingsView
 * callback either writes a value back to the preferences or opens a sub-screen through navigateTo.
 * Sub-screens replace one another above this screen instead of piling up.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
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

class SettingsScreen : Screen {

  @Composable
  override fun Content() {
    val preferencesVM: AppPreferences = koinInject()
    val locale by preferencesVM.locale.collectAsState()
    // Keying remember on locale rebuilds the derived LanguageOptions whenever the collected locale
    // changes.
    val languageOptions by remember(locale) { derivedStateOf { LanguageOptions.fromLocale(locale) } }
    val experimentalModeEnabled by preferencesVM.experimentalModeEnabled.collectAsState()
    val selectedTemperatureUnit by preferencesVM.selectedTemperatureUnit.collectAsState()
    // The channel is built once from the fixed "production" publish type and kept across
    // recompositions.
    val currentDistributionChannel = remember { DistributionChannel.fromPublishType("production") }

    val navigator = LocalNavigator.currentOrThrow
    val localWindowController = LocalWindowController.currentOrThrow

    // The top bar is configured on every recomposition. Its close button closes the whole window
    // through the window controller instead of popping the navigator.
    LocalTopBarState.currentOrThrow.properties(
      text = stringResource(Res.string.settings),
      navigationIcon = {
        IconButton(onClick = {
          localWindowController.close()
        }) {
          Icon(Icons.Default.Close, contentDescription = null)
        }
      },
    )
    // Passes empty FAB content, so this screen sets no action button of its own.
    LocalFabState.currentOrThrow.setFab { }
    // Language picks are converted back to a locale before they are stored. The experimental and
    // ECG analysis switches are bound directly to the preference setters. Every other callback
    // opens a sub-screen.
    SettingsView(
      viewModifier = Modifier.fillMaxSize(),
      isTopAppBarSupported = true,
      selectedLanguageOption = languageOptions,
      experimentalModeEnabled = experimentalModeEnabled,
      selectedTemperatureUnit = selectedTemperatureUnit,
      currentDistributionChannel = currentDistributionChannel,
      onSelectEcgSamplingFrequencyRequest = { navigator.navigateTo(EcgSamplingFrequencySettingsScreen()) },
      onSelectPowerGridFrequencyRequest = { navigator.navigateTo(PowerGridFrequencySettingsScreen()) },
      onBindDeviceRequest = { navigator.navigateTo(BindDeviceSettingsScreen()) },
      onLanguagePicked = { preferencesVM.setLocale(LanguageOptions.toLocale(it)) },
      onChangeThemeRequest = { navigator.navigateTo(ThemeSettingsScreen()) },
      onChangeLeadsDisplayRequest = { navigator.navigateTo(LeadsDisplayPatternSettingsScreen()) },
      onChangeFilterParametersRequest = { navigator.navigateTo(EcgAnalysisFiltersSettingsScreen(null, null)) },
      onChangeEcgAnalysisSettingsRequest = { navigator.navigateTo(EcgAnalysisSettingsScreen()) },
      onChangePhraseBankItemsRequest = { navigator.navigateTo(PhraseBankListScreen(null)) },
      onExperimentalModeSwitched = preferencesVM::setExperimentalModeEnabled,
      onSelectTemperatureUnitRequest = { navigator.navigateTo(ChartSettingsScreen()) },
      onChangeAlertSettingsRequest = { navigator.navigateTo(AlertSettingsScreen(null)) },
      onEcgAnalysisSwitched = preferencesVM::setEcgAnalysisEnabled,
      onChangeDistributionChannelRequest = { navigator.navigateTo(DistributionChannelSettingsScreen()) },
    )
  }

  // Opens the screen unless it is already on top, replacing any sub-screen that is open
  private fun Navigator.navigateTo(screen: Screen) {
    // Comparing screen keys makes a repeated tap a no-op. For example, tapping the theme row while
    // ThemeSettingsScreen is on top with an equal key pushes nothing.
    if (lastItemOrNull?.key == screen.key) return

    // Trace with a stack of [Settings, Theme], size 2, when ChartSettingsScreen is requested:
    // Theme is popped and Chart is pushed, giving [Settings, Chart]. With only the root on the
    // stack, size 1, the screen is simply pushed.
    if (size > 1) pop()
    push(screen)
  }
}
