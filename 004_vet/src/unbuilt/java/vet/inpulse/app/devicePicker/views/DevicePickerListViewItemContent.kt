/*
 * Renders one device row in the picker, highlighting an interface only when the selection's MAC
 * matches this row, and reporting clicks as a MAC-and-interface pair.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

class DevicePickerListViewItemContent(
    private val selectedItem: DeviceMacAndInterface?,
    private val item: LocateDeviceItem,
    private val onItemSelected: (DeviceMacAndInterface) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LocateDeviceItemView(
            item = item,
            selectedInterface = if (selectedItem?.mac == item.mac) selectedItem.iface else null,
            onInterfaceClicked = remember(item, onItemSelected) {
                { iface: IOOperator.Interface ->
                    if (item.availableInterfaces.contains(iface)) onItemSelected(DeviceMacAndInterface(item.mac, iface))
                }
            }
        )
    }
}
