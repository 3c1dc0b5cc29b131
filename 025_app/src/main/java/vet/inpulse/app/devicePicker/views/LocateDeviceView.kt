/*
 * Draws a device picker: a scrollable list of discovered and remembered devices, with a bottom bar
 * of actions below it. LocateDeviceView passes the lists and the current selection down to
 * DevicePickerListView. That view builds one reversed LazyColumn, adds section headers through
 * sectionHeader, and reports each tap upward as a DeviceMacAndInterface. The bottom bar uses
 * AnimatedContent to switch between a progress row while locating is stopping and the config and
 * action buttons otherwise. The caller owns the selection and passes it back in on each
 * composition; the only state kept here is the list's scroll position.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Start
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.config
import zalnenex.app.generated.resources.device_picker_available_section
import zalnenex.app.generated.resources.device_picker_known_section
import zalnenex.app.generated.resources.stopping_locator

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

/**
 * Holds no selection of its own: selectedItem decides which row is highlighted and whether the
 * buttons are enabled, and a null performActionText leaves the second button out entirely.
 */
@Composable
fun LocateDeviceView(
    modifier: Modifier = Modifier,
    deviceList: List<LocateDeviceItem>,
    knownDeviceList: List<LocateDeviceItem> = emptyList(),
    selectedItem: DeviceMacAndInterface?,
    performActionText: String?,
    stopingLocating: Boolean,
    onOpenConfigRequest: (DeviceMacAndInterface) -> Unit,
    onItemSelected: (DeviceMacAndInterface) -> Unit,
    onPerformActionRequest: (DeviceMacAndInterface) -> Unit,
    onKnownDeviceForgetRequested: (String) -> Unit = {},
) {
    Column(
        modifier = modifier.testTag("devicePickerViewTestTag"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With weight(1f) the list takes whatever height the bottom bar leaves, so the bar stays
        // on screen however long the lists grow.
        DevicePickerListView(
            modifier = Modifier.weight(1f),
            deviceList = deviceList,
            knownDeviceList = knownDeviceList,
            selectedItem = selectedItem,
            onItemSelected = onItemSelected,
            onKnownDeviceForgetRequested = onKnownDeviceForgetRequested
        )
        // The bar's content is keyed on the stopping flag, so each change of the flag animates
        // between the progress row and the buttons.
        AnimatedContent(stopingLocating) { stoping ->
            if (stoping) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(stringResource(Res.string.stopping_locator))
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Looks up the selection in the current lists by MAC only, checking discovered
                    // devices before known ones; the interface is not compared. For example, if
                    // the selected MAC "A" is in neither list, selectedDevice is null and both
                    // buttons are disabled even though selectedItem is still set.
                    val selectedDevice = selectedItem?.let { selectedItem ->
                        val dev = deviceList.firstOrNull { it.mac == selectedItem.mac }
                            ?: knownDeviceList.firstOrNull { it.mac == selectedItem.mac }
                        return@let dev
                    }

                    // The click handler sends selectedItem, including the chosen interface, rather
                    // than the looked-up LocateDeviceItem; it fires only while a matching device
                    // is listed.
                    Button(
                        modifier = Modifier.weight(1f),
                        enabled = selectedDevice != null,
                        onClick = { selectedItem?.let { onOpenConfigRequest(it) } },
                    ) {
                        Text(stringResource(Res.string.config))
                    }
                    // When no action text is given, only the config button is drawn, and its
                    // weight lets it fill the whole row.
                    if (performActionText != null) {
                        Button(
                            modifier = Modifier.weight(1f),
                            enabled = selectedDevice != null,
                            onClick = { selectedItem?.let { onPerformActionRequest(it) } },
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    modifier = Modifier.size(16.dp),
                                    imageVector = Icons.Filled.Start,
                                    contentDescription = null,
                                )
                                // Sets onPrimary explicitly so the label uses the colour meant to
                                // sit on a primary-coloured button.
                                Text(
                                    text = performActionText,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the two device sections with their headers in a single lazy list, with a scrollbar laid
 * over its end edge.
 */
@Composable
@Suppress("SameParameterValue")
private fun DevicePickerListView(
    modifier: Modifier = Modifier,
    deviceList: List<LocateDeviceItem>,
    knownDeviceList: List<LocateDeviceItem> = emptyList(),
    selectedItem: DeviceMacAndInterface?,
    onItemSelected: (DeviceMacAndInterface) -> Unit = {},
    onKnownDeviceForgetRequested: (String) -> Unit = {},
) {
    val lazyListState = rememberLazyListState()
    // The adapter is built from the same state the LazyColumn uses, so the scrollbar thumb follows
    // the list's scrolling.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Reversed layout: each section header is emitted after its items so it is shown above them.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = inpLocalScrollbarStyle.current.thickness),
            state = lazyListState,
            reverseLayout = true,
        ) {
            // Because the layout is reversed, the first item emitted sits at the bottom. From top
            // to bottom the screen shows: the known header, the known devices, the available
            // header, then the discovered devices, with each list in reverse order.
            if (deviceList.isNotEmpty()) {
                // The "discovered_" and "known_" key prefixes let one MAC appear in both sections
                // without the two items sharing a key.
                deviceList.forEach { device ->
                    item(key = "discovered_${device.mac}") {
                        // A row is highlighted by MAC alone, and only the selected row is given
                        // the selected interface; every other row gets null.
                        val deviceSelected = selectedItem?.mac == device.mac
                        LocateDeviceItemView(
                            item = device,
                            selectedInterfaceIfSelectedItemIf = if (deviceSelected) {
                                selectedItem?.iface
                            } else {
                                null
                            },
                            onItemInterfaceSelected = {
                                if (device.availableInterfaces.contains(it)) {
                                    // Reports a tapped interface only if the device lists it among
                                    // its available interfaces; any other value is dropped.
                                    onItemSelected(DeviceMacAndInterface(device.mac, it))
                                }
                            },
                        )
                    }
                }

                // The "available" header appears only when both sections are present; with only
                // discovered devices the list has no headers.
                if (knownDeviceList.isNotEmpty()) {
                    sectionHeader(
                        key = "available_section",
                        labelRes = Res.string.device_picker_available_section,
                    )
                }
            }
            if (knownDeviceList.isNotEmpty()) {
                knownDeviceList.forEach { device ->
                    item(key = "known_${device.mac}") {
                        // A MAC found in both lists is highlighted in both sections at once,
                        // because each section matches the selection on its own.
                        val deviceSelected = selectedItem?.mac == device.mac
                        LocateDeviceItemView(
                            item = device,
                            selectedInterfaceIfSelectedItemIf = if (deviceSelected) {
                                selectedItem?.iface
                            } else {
                                null
                            },
                            onItemInterfaceSelected = {
                                if (device.availableInterfaces.contains(it)) {
                                    onItemSelected(DeviceMacAndInterface(device.mac, it))
                                }
                            },
                            onForgetRequested = {
                                onKnownDeviceForgetRequested(device.mac)
                            },
                        )
                    }
                }
                // The known section always gets its header when it has devices. It is emitted
                // last, so it shows at the very top.
                sectionHeader(
                    key = "known_section",
                    labelRes = Res.string.device_picker_known_section,
                )
            }
        }
        // reverseLayout has to match the LazyColumn's setting so the thumb moves the same way the
        // content does. The list's end padding equals the scrollbar thickness, so rows do not sit
        // under it.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            reverseLayout = true,
            isVertical = true,
        )
    }
}

/**
 * Adds one full-width header item to the list under the given key, which must not repeat any other
 * key in the same list.
 */
private fun LazyListScope.sectionHeader(
    key: String,
    labelRes: StringResource,
) {
    item(key = key) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            text = stringResource(labelRes),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
