package vet.inpulse.app.devicePicker.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Composable singletons for [DevicePickerView] preview content.
 */
object `ComposableSingletons$DevicePickerViewKt` {
    /**
     * Preview content for [DevicePickerView].
     */
    internal val `lambda$520644338`: @Composable () -> Unit = {
        val battery = BatteryInfoModel(80, false, 120, 3000)
        val items = listOf(
            DevicePickerItem(
                "AgileV2", DeviceType.AGILE_V2, 1, "048726124", "12:34:56:78:9A:BC", null,
                true, setOf(IOOperator.Interface.USB_HID), null
            ),
            DevicePickerItem(
                "Agile", DeviceType.AGILE, 6, null, "12:34:56:78:9A:BC", null, false,
                setOf(IOOperator.Interface.USB_HID), 7
            ),
            DevicePickerItem(
                "INcardio", DeviceType.INCARDIO, 21, null, "12:34:56:78:9A:BC", battery, true,
                setOf(IOOperator.Interface.USB_SERIAL, IOOperator.Interface.BLUETOOTH_NATIVE), null
            ),
            DevicePickerItem(
                "Monitor interna\u00e7\u00e3o", DeviceType.INMONITOR_20, 4, "058237261", "12:34:56:78:9A:BC",
                battery, false,
                setOf(IOOperator.Interface.BLUETOOTH_NATIVE, IOOperator.Interface.SOCKET_TCP), null
            )
        )
        DevicePickerView(
            Modifier,
            items,
            null,
            {},
            "Configure",
            "Start Acquisition",
            {},
            false,
            { true },
            { true },
            {}
        )
    }
}
