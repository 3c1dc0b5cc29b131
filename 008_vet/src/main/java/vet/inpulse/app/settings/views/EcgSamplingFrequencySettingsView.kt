/*
 * Builds the ECG sampling frequency settings screen as one scrollable list with a vertical
 * scrollbar. The screen measures its own width and uses it to choose between stacked and
 * side-by-side item layouts. `viewState` supplies every displayed value, and each user change goes
 * out through the matching callback rather than being stored here. The private helpers render the
 * advanced switch section and one frequency selector for each device interface. The only local
 * state is the measured width.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advanced_sampling_rate
import zalnenex.app.generated.resources.advanced_sampling_rate_support_text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.data.DeviceInterface
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Entry point for the screen; the caller owns the state and must feed callback results back
 * through `viewState` for the switch and selectors to change.
 */
@Composable
fun EcgSamplingFrequencySettingsView(
    modifier: Modifier,
    viewState: EcgSamplingFrequencySettingsViewState,
    onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
    onUsbSelectedSamplingFrequencyChanged: (deviceInterfaceSamplingFrequency: DeviceInterfaceSamplingFrequency) -> Unit,
    onBluetoothSelectedSamplingFrequencyChanged: (deviceInterfaceSamplingFrequency: DeviceInterfaceSamplingFrequency) -> Unit,
    onWifiSelectedSamplingFrequencyChanged: (deviceInterfaceSamplingFrequency: DeviceInterfaceSamplingFrequency) -> Unit,
) {
    // Starts at 0.dp, so the first composition lays out as a column until `BoxWithConstraints`
    // writes the real width.
    var viewWidth by remember {
        mutableStateOf(0.dp)
    }

    // Narrow layouts stack the items vertically
    val useColumn by remember(viewWidth) {
        // Recomputed whenever `viewWidth` changes; for example 600.dp gives true (stacked), 720.dp
        // gives false (side by side).
        derivedStateOf {
            viewWidth < 610.dp
        }
    }

    // The list and the scrollbar adapter share this one state object, so the scrollbar tracks the
    // list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberLazyListScrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    BoxWithConstraints(
        modifier = modifier,
    ) {
        // Reassigned on every pass through this block, so a resize to 800.dp flips `useColumn` to
        // false on the next recomposition.
        viewWidth = maxWidth

        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = lazyListState,
        ) {
            // The whole settings section is a single item, so it scrolls as one block.
            item {
                EcgSamplingFrequencyItem(
                    useColumn = useColumn,
                    viewState = viewState,
                    onUsbSelectedSamplingFrequencyChanged = onUsbSelectedSamplingFrequencyChanged,
                    onBluetoothSelectedSamplingFrequencyChanged = onBluetoothSelectedSamplingFrequencyChanged,
                    onWifiSelectedSamplingFrequencyChanged = onWifiSelectedSamplingFrequencyChanged,
                    onAdvancedEcgSamplingFrequencyChanged = onAdvancedEcgSamplingFrequencyChanged,
                )
            }
        }

        // Declared after the `LazyColumn`, so it draws over the list's right edge instead of
        // taking layout space.
        InpScrollbarView(
            adapter = rememberLazyListScrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

/**
 * The advanced sampling rate switch; below it, one frequency selector per device interface, which
 * are enabled only while the advanced sampling rate is on.
 */
@Composable
private fun EcgSamplingFrequencyItem(
    useColumn: Boolean,
    viewState: EcgSamplingFrequencySettingsViewState,
    onUsbSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    onBluetoothSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    onWifiSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
) {
    // Both the row click and the `Switch` report the new value; the click negates the current
    // `viewState` flag, while the `Switch` forwards the checked value it receives.
    SettingsSectionItemView(
        title = stringResource(Res.string.advanced_sampling_rate).toAnnotatedString(),
        useColumn = useColumn,
        onClick = { onAdvancedEcgSamplingFrequencyChanged(!viewState.advancedEcgSamplingFrequency) },
        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
        trailingIcon = {
            Switch(
                checked = viewState.advancedEcgSamplingFrequency,
                onCheckedChange = onAdvancedEcgSamplingFrequencyChanged,
            )
        },
        supportPanel = {
            SettingsItemDescriptionView(
                stringResource(Res.string.advanced_sampling_rate_support_text),
                Modifier.fillMaxWidth().padding(start = 32.dp, top = 4.dp),
            )
            DeviceInterfaceSamplingFrequencySelectorView(
                DeviceInterface.Usb,
                viewState.usbSelectedSamplingFrequency,
                viewState.advancedEcgSamplingFrequency,
                useColumn,
                onUsbSelectedSamplingFrequencyChanged,
            )
            DeviceInterfaceSamplingFrequencySelectorView(
                DeviceInterface.Bluetooth,
                viewState.bluetoothSelectedSamplingFrequency,
                viewState.advancedEcgSamplingFrequency,
                useColumn,
                onBluetoothSelectedSamplingFrequencyChanged,
            )
            DeviceInterfaceSamplingFrequencySelectorView(
                DeviceInterface.Wifi,
                viewState.wifiSelectedSamplingFrequency,
                viewState.advancedEcgSamplingFrequency,
                useColumn,
                onWifiSelectedSamplingFrequencyChanged,
            )
        },
    )
}

/**
 * Renders one interface's row: its display text and icon, then segmented buttons for every
 * `DeviceInterfaceSamplingFrequency` entry. An option is enabled only when `enabled` is true and
 * `deviceInterface.samplingFrequencyIsAllowed` accepts it. With the advanced switch off, every
 * option is disabled. With it on, only the frequencies that interface allows can be chosen. The
 * highlighted value comes straight from `selectedSamplingFrequency`. A pick is forwarded unchanged
 * to `onSelectedSamplingFrequencyChanged`.
 */
@Composable
private fun DeviceInterfaceSamplingFrequencySelectorView(
    deviceInterface: DeviceInterface,
    selectedSamplingFrequency: DeviceInterfaceSamplingFrequency,
    enabled: Boolean,
    useColumn: Boolean,
    onSelectedSamplingFrequencyChanged: (deviceInterfaceSamplingFrequency: DeviceInterfaceSamplingFrequency) -> Unit,
) {
    // The 32.dp start padding matches the description text above it, so the selectors sit indented
    // under the switch section.
    SettingsSectionItemView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 32.dp,
                end = 0.dp,
                top = 8.dp,
                bottom = 8.dp,
            ),
        title = deviceInterface.displayText.toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(
                imageVector = deviceInterface.icon,
                contentDescription = null,
            )
        },
        content = {
            SettingsSingleChoiceSegmentedButtonsView(
                items = DeviceInterfaceSamplingFrequency.entries,
                value = selectedSamplingFrequency,
                itemIsEnabled = { samplingFrequency ->
                    enabled && deviceInterface.samplingFrequencyIsAllowed(samplingFrequency)
                },
                onSelectedItemChanged = onSelectedSamplingFrequencyChanged,
                getItemLabel = { samplingFrequency ->
                    samplingFrequency.displayText
                },
            )
        },
    )
}
