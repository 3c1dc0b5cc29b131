/*
 * Renders one settings section for the ECG sampling rate. The class implements a composable
 * function type with a LazyItemScope receiver, so an instance can stand where a lazy-list item
 * lambda is expected. Calling it builds a section with a translated title and a settings icon, a
 * main body built from the view state and callbacks, and an extra body with the advanced toggle.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advanced_sampling_rate
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.utils.toAnnotatedString

/**
 * Holds the view state and callbacks. The constructor only stores them; the UI is built later,
 * when the item is invoked.
 */
private class EcgSamplingFrequencySettingsItemContent(
    private val useColumn: State<Boolean>,
    private val viewState: EcgSamplingFrequencySettingsViewState,
    private val onUsbSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val onBluetoothSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val onWifiSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    private val onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Reading useColumn.value here makes this item recompose when the state changes. The main
        // body receives the State itself rather than its current value.
        SettingsSectionItemView(
            title = stringResource(Res.string.advanced_sampling_rate).toAnnotatedString(),
            isAnimated = useColumn.value,
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            content = ecgSamplingFrequencyUsbContent(
                viewState = viewState,
                onUsbSelectedSamplingFrequencyChanged = onUsbSelectedSamplingFrequencyChanged,
                onBluetoothSelectedSamplingFrequencyChanged = onBluetoothSelectedSamplingFrequencyChanged,
                onWifiSelectedSamplingFrequencyChanged = onWifiSelectedSamplingFrequencyChanged,
                useColumn = useColumn,
            ),
            contentExtra = ecgSamplingFrequencyAdvancedContent(
                viewState = viewState,
                onAdvancedEcgSamplingFrequencyChanged = onAdvancedEcgSamplingFrequencyChanged,
            ),
        )
    }
}
