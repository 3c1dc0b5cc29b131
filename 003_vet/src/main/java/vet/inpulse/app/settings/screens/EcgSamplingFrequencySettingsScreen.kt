/*
 * Displays the ECG sampling-rate settings screen. It collects four preference flows from the
 * injected AppPreferences and bundles their current values into one view state. That state goes to
 * EcgSamplingFrequencySettingsView together with callbacks that write each change back through the
 * AppPreferences setters. The screen also sets the shared top bar's title and a back button that
 * pops the navigator. The displayed state is rebuilt whenever any collected flow emits a new
 * value.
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
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.sampling_rate_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.settings.views.EcgSamplingFrequencySettingsView
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState

class EcgSamplingFrequencySettingsScreen : Screen {

    @Composable
    override fun Content() {
        // Resolved from Koin, so an AppPreferences definition must be registered or this call
        // fails.
        val preferencesVM = koinInject<AppPreferences>()
        val advancedEcgSamplingFrequency by preferencesVM.advancedEcgSamplingFrequency.collectAsState()
        val usbSelectedSamplingFrequency by preferencesVM.usbSelectedSamplingFrequency.collectAsState()
        val bluetoothSelectedSamplingFrequency by preferencesVM.bluetoothSelectedSamplingFrequency.collectAsState()
        val wifiSelectedSamplingFrequency by preferencesVM.wifiSelectedSamplingFrequency.collectAsState()
        // Keyed on all four preference values, so a fresh view state is built when any of them
        // changes and reused across other recompositions.
        val ecgSamplingFrequencySettingsViewState by remember(
            advancedEcgSamplingFrequency,
            usbSelectedSamplingFrequency,
            bluetoothSelectedSamplingFrequency,
            wifiSelectedSamplingFrequency
        ) {
            derivedStateOf {
                EcgSamplingFrequencySettingsViewState(
                    advancedEcgSamplingFrequency = advancedEcgSamplingFrequency,
                    usbSelectedSamplingFrequency = usbSelectedSamplingFrequency,
                    bluetoothSelectedSamplingFrequency = bluetoothSelectedSamplingFrequency,
                    wifiSelectedSamplingFrequency = wifiSelectedSamplingFrequency,
                )
            }
        }
        // Throws if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Called on every recomposition, and requires an ancestor to provide LocalTopBarState or
        // it throws.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.sampling_rate_settings),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    // A null contentDescription leaves the back button without an accessibility
                    // label.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )

        // Each per-interface callback writes the chosen rate straight to preferences without
        // checking the advanced flag.
        EcgSamplingFrequencySettingsView(
            modifier = Modifier.fillMaxSize(),
            viewState = ecgSamplingFrequencySettingsViewState,
            onAdvancedEcgSamplingFrequencyChanged = { advancedEcgSamplingFrequency ->
                preferencesVM.setAdvancedEcgSamplingFrequency(advancedEcgSamplingFrequency)
                // Turning the advanced mode off resets every interface to the default rate
                if (!advancedEcgSamplingFrequency) {
                    // Only disabling triggers the resets. Enabling advanced mode keeps whatever
                    // per-interface rates were already stored.
                    preferencesVM.setUsbSelectedSamplingFrequency(DeviceInterfaceSamplingFrequency.HZ_500)
                    preferencesVM.setBluetoothSelectedSamplingFrequency(DeviceInterfaceSamplingFrequency.HZ_500)
                    preferencesVM.setWifiSelectedSamplingFrequency(DeviceInterfaceSamplingFrequency.HZ_500)
                }
            },
            onUsbSelectedSamplingFrequencyChanged = { samplingFrequency -> preferencesVM.setUsbSelectedSamplingFrequency(samplingFrequency) },
            onBluetoothSelectedSamplingFrequencyChanged = { samplingFrequency -> preferencesVM.setBluetoothSelectedSamplingFrequency(samplingFrequency) },
            onWifiSelectedSamplingFrequencyChanged = { samplingFrequency -> preferencesVM.setWifiSelectedSamplingFrequency(samplingFrequency) },
        )
    }
}
