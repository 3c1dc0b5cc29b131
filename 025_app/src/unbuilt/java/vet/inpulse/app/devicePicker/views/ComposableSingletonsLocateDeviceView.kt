/*
 * Keeps two composable lambdas as object-level values: the content of a configure button, and a
 * preview of the device locator list filled with sample devices. The button content is a RowScope
 * extension, so it can only run inside a row-like slot such as a Material 3 button's content. The
 * preview only wires data into LocateDeviceView, and its callbacks are empty, so taps in it change
 * nothing.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.configure
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Because each lambda is a val of an object, it is built once on first access to the object, and
 * every later read reuses the same instance.
 */
object ComposableSingletonsLocateDeviceView {

    /**
     * Content of the configure button: settings icon followed by its label.
     */
    internal val configureButtonContent: @Composable() RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null contentDescription leaves the icon out of accessibility announcements, so
            // screen readers read the text beside it instead.
            Icon(
                modifier = Modifier.size(16.dp),
                imageVector = Icons.Filled.Settings,
                contentDescription = null
            )

            // The label sets onPrimary explicitly, while the icon takes its tint from the
            // surrounding content color, so the two match only when the enclosing container
            // provides onPrimary as its content color.
            Text(
                text = stringResource(Res.string.configure),
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
    }

    /**
     * The sample list spans four device types with differing hardware versions. Serial numbers are
     * present or null, and batteries are absent or the shared 80 percent model. The priority-list
     * flags and interface sets also vary, and the last two positional arguments of each item are
     * passed unnamed. All items share one MAC address, and no device is selected.
     */
    internal val locateDeviceViewPreview: @Composable() () -> Unit = {
        val battery = BatteryInfoModel(
            level = 80,
            isCharging = false,
            minutesLeft = 120,
            milliVoltsLeft = 3000
        )
        LocateDeviceView(
            modifier = Modifier,
            devices = listOf(
                LocateDeviceItem(
                    "AgileV2",
                    DeviceType.AGILE_V2,
                    hardwareVersion = 1,
                    serialNumber =  "048726124",
                    macAddress = "12:34:56:78:9A:BC",
                    battery = null,
                    isInPriorityList = true,
                    interfaces = setOf(IOOperator.Interface.USB_HID),
                    null,
                    true,
                ),
                LocateDeviceItem(
                    "Agile",
                    DeviceType.AGILE,
                    hardwareVersion =  6,
                    serialNumber = null,
                    macAddress =  "12:34:56:78:9A:BC",
                    battery = null,
                    isInPriorityList = false,
                    interfaces = setOf(IOOperator.Interface.USB_HID),
                    7,
                    true,
                ),
                LocateDeviceItem(
                    "INcardio",
                    DeviceType.INCARDIO,
                    hardwareVersion =  21,
                    serialNumber = null,
                    macAddress =  "12:34:56:78:9A:BC",
                    battery =  battery,
                    isInPriorityList = true,
                    interfaces = setOf(IOOperator.Interface.USB_SERIAL, IOOperator.Interface.BLUETOOTH_NATIVE),
                    null,
                    true,
                ),
                LocateDeviceItem(
                    name = "Monitor internação",
                    type = DeviceType.INMONITOR_20,
                    hardwareVersion =  4,
                    serialNumber =  "058237261",
                    macAddress =  "12:34:56:78:9A:BC",
                    battery =  battery,
                    isInPriorityList = false,
                    interfaces = setOf(IOOperator.Interface.BLUETOOTH_NATIVE, IOOperator.Interface.SOCKET_TCP),
                    null,
                    true
                )
            ),
            selectedDevice = null,
            screenTitle = "Start Acquisition",
            showTopBar = false,
            onDeviceConfigureClick = {},
            onSelectDevice = { },
            onPriorityListButtonClicked = { }
        )
    }
}
