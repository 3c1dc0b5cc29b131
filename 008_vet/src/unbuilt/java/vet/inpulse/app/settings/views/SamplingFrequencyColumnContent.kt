/*
 * Lays out the per-interface sampling frequency choices: an indented support text, then one
 * selector each for USB, Bluetooth and Wi-Fi. Each selector gets four inputs: that interface's
 * current frequency from the view state, the shared advanced flag, the layout flag read from
 * useColumn, and its own change callback. A change on one interface therefore never goes through
 * another interface's callback, and the view state stays owned by the caller.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advanced_sampling_rate_support_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.data.DeviceInterface
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState

internal class SamplingFrequencyColumnContent(
    private val viewState: EcgSamplingFrequencySettingsViewState,
    private val onUsbSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val onBluetoothSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val onWifiSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val useColumn: State<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The support text spans the full width with a 32dp start inset and a small top gap.
        SettingsItemDescriptionView(
            stringResource(Res.string.advanced_sampling_rate_support_text),
            Modifier.fillMaxWidth().padding(start = 32.dp, top = 4.dp),
        )
        // Reading useColumn.value here, during composition, makes a change to that state recompose
        // these selectors with the new layout flag.
        DeviceInterfaceSamplingFrequencySelectorView(
            DeviceInterface.Usb,
            viewState.usbSelectedSamplingFrequency,
            viewState.advancedEcgSamplingFrequency,
            useColumn.value,
            onUsbSelectedSamplingFrequencyChanged,
        )
        DeviceInterfaceSamplingFrequencySelectorView(
            DeviceInterface.Bluetooth,
            viewState.bluetoothSelectedSamplingFrequency,
            viewState.advancedEcgSamplingFrequency,
            useColumn.value,
            onBluetoothSelectedSamplingFrequencyChanged,
        )
        DeviceInterfaceSamplingFrequencySelectorView(
            DeviceInterface.Wifi,
            viewState.wifiSelectedSamplingFrequency,
            viewState.advancedEcgSamplingFrequency,
            useColumn.value,
            onWifiSelectedSamplingFrequencyChanged,
        )
    }
}
