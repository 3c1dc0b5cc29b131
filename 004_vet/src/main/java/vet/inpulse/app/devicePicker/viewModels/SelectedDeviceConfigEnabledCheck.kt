package vet.inpulse.app.devicePicker.viewModels

import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

/**
 * Whether the listed item with the selected device's MAC has configuration enabled.
 */
internal class SelectedDeviceConfigEnabledCheck : suspend (List<LocateDeviceItem>, DeviceMacAndInterface?) -> Boolean {
    /**
     * Only the first item whose MAC matches is consulted. The interface part of the selection is
     * ignored, so items that share a MAC all report the first one's flag.
     */
    override suspend fun invoke(
        first: List<LocateDeviceItem>,
        second: DeviceMacAndInterface?,
    ): Boolean {
        // A null selection compares null against each MAC, so it can match an item whose MAC is
        // null.
        val item = first.find { it.mac == second?.mac }
        // No match yields false, so configuration stays disabled until the selection is listed.
        return item?.isConfigEnabled ?: false
    }
}
