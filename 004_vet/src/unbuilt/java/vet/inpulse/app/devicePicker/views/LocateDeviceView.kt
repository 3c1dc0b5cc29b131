/*
 * Builds a device-picker screen: a scrollable list of located devices above a row of one or two
 * buttons. LocateDeviceView owns the layout and button logic and passes the list, the current
 * selection and the selection callback down to DevicePickerListView. The selection is held by the
 * caller, so this code only reports taps through callbacks and redraws when new arguments arrive.
 * A preview renders the screen with sample data.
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
import androidx.compose.material.icons.filled.Start
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.app.generated.resources.Res
import vet.inpulse.app.generated.resources.devicePicker_locateDevices_manuallyLocate
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

/**
 * The second button appears only when performActionText is non-null. Both buttons hand the current
 * selectedItem to their callbacks, and a click does nothing while nothing is selected.
 */
@Composable
fun LocateDeviceView(
    modifier: Modifier = Modifier,
    deviceList: List<LocateDeviceItem>,
    selectedItem: DeviceMacAndInterface?,
    isDeviceConfigEnabled: Boolean,
    performActionText: String?,
    onOpenConfigRequest: (DeviceMacAndInterface) -> Unit,
    onItemSelected: (DeviceMacAndInterface) -> Unit,
    onPerformActionRequest: (DeviceMacAndInterface) -> Unit,
) {
    Column(
        modifier
            .testTag("devicePickerViewTestTag"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight of 1f makes the list take all the height the button row leaves over, so the
        // buttons stay visible however long the list gets.
        DevicePickerListView(
            Modifier.weight(1f),
            deviceList,
            selectedItem,
            onItemSelected,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Looks up the selection in the current list by MAC. If the selected device has
            // dropped out of deviceList, this is null and the action button below is disabled.
            val selectedDevice = selectedItem?.mac?.let { mac ->
                deviceList.firstOrNull { it.mac == mac }
            }
            // Enabled only by isDeviceConfigEnabled, not by the selection, so it can be clickable
            // with nothing selected; the click is then ignored.
            Button(
                onClick = {
                    selectedItem?.let { onOpenConfigRequest(it) }
                },
                modifier = if (performActionText == null) Modifier.weight(1f) else Modifier,
                enabled = isDeviceConfigEnabled,
                content = { Text(stringResource(Res.string.devicePicker_locateDevices_manuallyLocate)) }
            )
            if (performActionText != null) {
                Button(
                    onClick = { selectedItem?.let { onPerformActionRequest(it) } },
                    modifier = Modifier.weight(1f),
                    enabled = selectedDevice != null,
                    content = {
                        Icon(
                            Icons.Filled.Start,
                            ""
                        ) // Decorative only, not need to add content description
                        Spacer(Modifier.width(4.dp))
                        Text(
                            performActionText,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                )
            }
        }
    }
}

/**
 * Draws the list next to a scrollbar. Both read the same LazyListState, so the scrollbar follows
 * the list's scroll position.
 */
@Composable
private fun DevicePickerListView(
    modifier: Modifier = Modifier,
    deviceList: List<LocateDeviceItem>,
    selectedItem: DeviceMacAndInterface?,
    onItemSelected: (DeviceMacAndInterface) -> Unit = {}
) {
    val scrollState = rememberLazyListState()
    val scrollbarAdapterV = inpRememberLazyListScrollbarAdapter(scrollState)

    Box(modifier, Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize()
                .padding(end = inpLocalScrollbarStyle.current.thickness),
            state = scrollState,
            reverseLayout = true,
        )
        {
            // Each device is its own lazy item with no key, so rows are matched by position when
            // the list changes.
            deviceList.forEach { item ->
                item {
                    DevicePickerListItem(selectedItem, item, onItemSelected)
                }
            }
        }
        InpScrollbarView(
            adapter = scrollbarAdapterV,
            modifier = Modifier.align(Alignment.CenterEnd),
            true,
            alwaysShowScrollbar = true
        )
    }
}

/**
 * Preview with a custom primary color, the second sample device selected and no action text, so
 * only the first button shows and it fills the row.
 */
@Preview
@Composable
fun DevicePickerViewPreview() {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(primary = Color(0xFF008CD0))
    ) {
        LocateDeviceView(
            deviceList = LocateDeviceItem.sampleItems,
            selectedItem = LocateDeviceItem.sampleItems[1].deviceId,
            isDeviceConfigEnabled = true,
            performActionText = null,
            onOpenConfigRequest = {},
            onItemSelected = {},
            onPerformActionRequest = {},
        )
    }


}
