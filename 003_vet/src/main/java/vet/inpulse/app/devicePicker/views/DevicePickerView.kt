/*
 * Compose screen for picking one interface of one scanned device and then configuring it or
 * starting acquisition on it. DevicePickerView sets a scrollable device list above a row of action
 * buttons. The list sends interface clicks out through onItemSelected, and the caller feeds the
 * chosen mac and interface back in as selectedItem. selectedItem decides which row shows a
 * selected interface and, after being matched by mac against deviceList, whether the caller's
 * predicates enable each button. The preview renders the screen with no devices and no selection.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Start
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

@Composable
fun DevicePickerView(
    modifier: Modifier = Modifier,
    // List of scanned devices
    deviceList: List<DevicePickerItem>,
    // Device mac and interface selected
    selectedItem: DeviceMacAndInterface?,
    // Handler for device selection
    onItemSelected: (DeviceMacAndInterface?) -> Unit,
    // Config button text
    configureButtonText: String,
    // Acquisition button text
    startAcqText: String,
    // Handler for config button press
    onConfig: (DeviceMacAndInterface) -> Unit,
    // True if acquisition button should be available
    acquisitionAvailable: Boolean,
    // Handler for testing acquisition prerequisites
    canAcquireDevice: (DevicePickerItem) -> Boolean,
    // Handler for testing config prerequisites
    canConfigureDevice: (DevicePickerItem) -> Boolean,
    // Handler for acq button press
    onStartAcq: (DeviceMacAndInterface) -> Unit
) {
    // The list takes weight 1 so it fills the height the button row leaves, which keeps the
    // buttons at the bottom of the column.
    Column(
        modifier = modifier.testTag("devicePickerViewTestTag"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Device list
        DevicePickerListView(
            modifier = Modifier.weight(1.0f),
            deviceList = deviceList,
            selectedItem = selectedItem,
            onItemSelected = onItemSelected
        )
        // Actions buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Configure button
            val selectedDevice = selectedItem?.mac?.let { selectedMac ->
                deviceList.firstOrNull { it.mac == selectedMac }
            }
            // A selection whose mac is missing from deviceList, or no selection at all, gives a
            // null selectedDevice, so the button is disabled and canConfigureDevice is never
            // called.
            val canConfigSelectedDevice = selectedDevice?.let {
                canConfigureDevice(selectedDevice)
            } ?: false
            // Without the acquisition button the configure button takes the full row width; with
            // it, the acquisition button takes the weight and the configure button keeps its
            // natural width.
            Button(
                modifier = if (!acquisitionAvailable) { Modifier.weight(1.0f) } else { Modifier },
                onClick = remember(selectedItem, onConfig) {{
                    // The remember keys on selectedItem and onConfig, so the click lambda is
                    // rebuilt when the selection changes and never reports a stale device; a null
                    // selection does nothing.
                    selectedItem?.let { deviceMacAndInterface ->
                        onConfig(deviceMacAndInterface)
                    }
                }},
                enabled = canConfigSelectedDevice
            ) {
                Icon(Icons.Filled.Settings, "")
                Spacer(modifier = Modifier.width(4.dp))
                Text(configureButtonText, color = MaterialTheme.colorScheme.onPrimary)
            }

            // Acquisition button
            if (acquisitionAvailable) {
                // This uses the same mac lookup as the configure button, so an unknown or missing
                // selection disables acquisition without calling canAcquireDevice.
                val canAcqSelectedDevice = selectedDevice?.let {
                    canAcquireDevice(selectedDevice)
                } ?: false
                Button(
                    modifier = Modifier.weight(1.0f),
                    onClick = remember(selectedItem, onStartAcq) {{
                        // Only the mac and interface the caller passed in are sent to onStartAcq,
                        // not the matched DevicePickerItem.
                        selectedItem?.let { deviceMacAndInterface ->
                            onStartAcq(deviceMacAndInterface)
                        }
                    }},
                    enabled = canAcqSelectedDevice
                ) {
                    Icon(Icons.Filled.Start, "")
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(startAcqText, color = MaterialTheme.colorScheme.onPrimary)
                }
            }
        }
    }
}

@Composable
private fun DevicePickerListView(
    modifier: Modifier = Modifier,
    deviceList: List<DevicePickerItem>,
    selectedItem: DeviceMacAndInterface?,
    onItemSelected: (DeviceMacAndInterface) -> Unit = {}
) {
    // The LazyColumn and the scrollbar adapter share one list state, so the scrollbar follows the
    // list's scroll position.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(
        lazyListState = lazyListState
    )
    Box(
        modifier = modifier
    ) {
        // The end padding matches the scrollbar thickness, so rows are not drawn under the
        // scrollbar that the Box lays over the list's right edge.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = inpLocalScrollbarStyle.current.thickness),
            state = lazyListState
        ) {
            // Each device becomes its own lazy item, in deviceList order.
            deviceList.forEach { item ->
                item {
                    // Interface selected for current item
                    val selectedChannel = if (selectedItem?.mac == item.mac) {
                        // Only the row whose mac matches the selection shows an interface, so
                        // choosing an interface on another device moves the selection there. For
                        // example, a selection of mac A with interface X marks X on row A and
                        // nothing on any other row.
                        selectedItem.iface
                    } else {
                        // A null selection reaches this branch for every row, so no interface is
                        // shown as selected.
                        null
                    }
                    DevicePickerItemView(
                        item = item,
                        selectedInterface = selectedChannel,
                        onInterfaceClicked = remember(item, onItemSelected) {{ iface ->
                            if (item.availableInterfaces.contains(iface)) {
                                // A click on an interface not in availableInterfaces is ignored,
                                // so the caller only ever gets a non-null pair that the device
                                // offers.
                                onItemSelected(DeviceMacAndInterface(item.mac, iface))
                            }
                        }}
                    )
                }
            }
        }

        // The scrollbar is aligned to the centre of the end edge, drawn over the padded space the
        // list leaves free.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier
                .align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

@Preview
@Composable
private fun DevicePickerViewPreview() {
    // The preview swaps in a custom primary colour on top of the default scheme.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = Color(0xFF008CD0)
        )
    ) {
        // Both predicates return true here, but with an empty list and no selection selectedDevice
        // is null, so both buttons still render disabled.
        DevicePickerView(
            modifier = Modifier,
            deviceList = listOf(),
            selectedItem = null,
            onItemSelected = {},
            configureButtonText = "Config",
            startAcqText = "Start Acq",
            onConfig = {},
            acquisitionAvailable = true,
            canAcquireDevice = { _ -> true },
            canConfigureDevice = { _ -> true },
            onStartAcq = {}
        )
    }
}
