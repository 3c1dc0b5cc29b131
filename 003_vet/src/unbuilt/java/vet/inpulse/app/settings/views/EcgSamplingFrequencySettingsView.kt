/*
 * Renders a settings screen for choosing ECG sampling frequencies. A Standard/Advanced toggle sits
 * in one section, and below it are USB, Bluetooth and Wi-Fi frequency selectors that respond only
 * in Advanced mode. The measured width from BoxWithConstraints is stored in state, turned into a
 * single column-or-row flag, and passed to every section item. All selections come from the
 * read-only view state and go out through the callbacks, so the view keeps no choice of its own. A
 * scrollbar overlays the list and shares its scroll state.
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
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.advanced_sampling_rate
import zalnenex.app.generated.resources.advanced_sampling_rate_support_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.data.DeviceInterface
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.data.EcgSamplingFrequencySettingsViewState
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.SegmentedTextButtonView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun EcgSamplingFrequencySettingsView(
    modifier: Modifier,
    viewState: EcgSamplingFrequencySettingsViewState,
    onAdvancedEcgSamplingFrequencyChanged: (Boolean) -> Unit,
    onUsbSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    onBluetoothSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit,
    onWifiSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit
) {
    // Starts at 0.dp, so useColumn is true until BoxWithConstraints writes the real width at the
    // line where maxWidth is assigned.
    var viewWidth by remember { mutableStateOf(0.dp) }

    // Narrow layouts stack the section items vertically
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 610.dp } }

    // One list state is shared by the LazyColumn and the scrollbar adapter, so the scrollbar thumb
    // follows the list's real scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    BoxWithConstraints(modifier = modifier) {
        // Writing maxWidth here changes the key of the remember that derives useColumn. For
        // example, an 800.dp width gives a row layout and a 400.dp width gives a column layout.
        viewWidth = maxWidth

        // The list fills the box, and the scrollbar drawn after it lies on top at the right edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState
        ) {

            // The whole screen is a single lazy item whose supporting content holds the
            // description and all three interface selectors.
            item {
                // Both this section and the per-interface sections receive the same useColumn
                // value, so the outer and inner items switch between column and row together.
                SettingsSectionItemView(
                    headline = stringResource(Res.string.advanced_sampling_rate).toAnnotatedString(),
                    forceColumn = useColumn,
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = null
                        )
                    },
                    supportingContent = {
                        SettingsItemDescriptionView(
                            stringResource(Res.string.advanced_sampling_rate_support_text),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 32.dp, top = 4.dp)
                        )

                        DeviceInterfaceSamplingFrequencySelectorView(
                            deviceInterface = DeviceInterface.Usb,
                            selectedSamplingFrequency = viewState.usbSelectedSamplingFrequency,
                            enabled = viewState.advancedEcgSamplingFrequency,
                            useColumn = useColumn,
                            onSelectedSamplingFrequencyChanged = onUsbSelectedSamplingFrequencyChanged
                        )

                        DeviceInterfaceSamplingFrequencySelectorView(
                            deviceInterface = DeviceInterface.Bluetooth,
                            selectedSamplingFrequency = viewState.bluetoothSelectedSamplingFrequency,
                            enabled = viewState.advancedEcgSamplingFrequency,
                            useColumn = useColumn,
                            onSelectedSamplingFrequencyChanged = onBluetoothSelectedSamplingFrequencyChanged
                        )

                        DeviceInterfaceSamplingFrequencySelectorView(
                            deviceInterface = DeviceInterface.Wifi,
                            selectedSamplingFrequency = viewState.wifiSelectedSamplingFrequency,
                            enabled = viewState.advancedEcgSamplingFrequency,
                            useColumn = useColumn,
                            onSelectedSamplingFrequencyChanged = onWifiSelectedSamplingFrequencyChanged
                        )
                    }
                ) { paddingValues ->
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.padding(paddingValues)) {
                        // itemShape(0, 2) gives this button the first of two segment shapes. The
                        // button shows as selected whenever advanced mode is off.
                        SegmentedTextButtonView(
                            label = { Text(text = "Standard") },
                            selected = !viewState.advancedEcgSamplingFrequency,
                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                            onClick = {
                                onAdvancedEcgSamplingFrequencyChanged(false)
                            }
                        )

                        // itemShape(1, 2) gives this button the second segment shape. Clicking it
                        // only reports true through the callback, and the selection changes once
                        // the caller supplies a new viewState.
                        SegmentedTextButtonView(
                            label = { Text(text = "Advanced") },
                            selected = viewState.advancedEcgSamplingFrequency,
                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                            onClick = {
                                onAdvancedEcgSamplingFrequencyChanged(true)
                            }
                        )
                    }
                }
            }
        }

        // Aligned to CenterEnd inside the BoxWithConstraints, and isLazy is set to true to match
        // the LazyColumn adapter it receives.
        InpScrollbarView(
            modifier = Modifier
                .align(Alignment.CenterEnd),
            adapter = rememberAdapterScroll,
            isLazy = true
        )
    }
}

/**
 * Builds one indented section for a single device interface, with a button for every
 * DeviceInterfaceSamplingFrequency entry. Each button is enabled only when advanced mode is on and
 * the interface's samplingFrequencyIsAllowed accepts that entry. So when advanced mode is off,
 * every button is disabled, whatever the interface allows. A click passes the chosen entry
 * straight to the caller's callback.
 */
@Composable
private fun DeviceInterfaceSamplingFrequencySelectorView(
    deviceInterface: DeviceInterface,
    selectedSamplingFrequency: DeviceInterfaceSamplingFrequency,
    enabled: Boolean,
    useColumn: Boolean,
    onSelectedSamplingFrequencyChanged: (DeviceInterfaceSamplingFrequency) -> Unit
) {
    // The 32.dp start padding matches the description text above, so the interface rows line up
    // under the advanced-mode headline.
    SettingsSectionItemView(
        modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 8.dp, bottom = 8.dp),
        headline = deviceInterface.displayText.toAnnotatedString(),
        leadingIcon = {
            Icon(
                imageVector = deviceInterface.icon,
                contentDescription = null
            )
        },
        forceColumn = useColumn
    ) { paddingValues ->
        SettingsSingleChoiceSegmentedButtonsView(
            items = DeviceInterfaceSamplingFrequency.entries,
            selectedItem = selectedSamplingFrequency,
            label = { it.displayText },
            enabled = { enabled && deviceInterface.samplingFrequencyIsAllowed(it) },
            onClick = onSelectedSamplingFrequencyChanged
        )
    }
}
