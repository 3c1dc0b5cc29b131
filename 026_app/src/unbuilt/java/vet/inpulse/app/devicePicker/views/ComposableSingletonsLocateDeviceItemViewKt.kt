/*
 * Holds two composable lambdas as fields of a singleton object: one draws a small dot badge inside
 * a box, and the other renders LocateDeviceItemView with a fixed sample item. The second lambda
 * keeps the chosen interface in remembered state, passes it in as deviceModel and writes it back
 * through onDeviceModelChange, so picking an interface recomposes the view with the new value.
 */
package vet.inpulse.app.devicePicker.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.devicePicker.data.LocateDeviceItem
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator
import kotlin.collections.setOf

object `ComposableSingletons$LocateDeviceItemViewKt` {
    // Small badge dot placed at the top end of the badged box
    internal val `lambda$-1171283227`: @Composable BoxScope.() -> Unit = 
            @Composable
            fun BoxScope.() {
        // align is only available inside BoxScope, hence the receiver type; the offset then moves
        // the 8dp dot 4dp right and 8dp up from the top-end corner, so it sits partly outside the
        // box.
        Badge(
            modifier = Modifier
                .size(8.dp)
                .align(Alignment.TopEnd)
                .offset(x = 4.dp, y = -8.dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        )
    }

    // Sample device item with a selectable interface
        internal val `lambda$2070193517`: @Composable () -> Unit = 
                @Composable
                fun() {
            // remember keeps this value across recompositions; without it, each recomposition
            // would reset the selection.
            var selectedIOInterface by remember {
                // Starts as null, so no interface is selected on first display.
                mutableStateOf<IOOperator.Interface?>(
                    null
                )
            }
            // The sample item lists three supported interfaces, and only those are offered as
            // choices.
            LocateDeviceItemView(
                locateDeviceItem = LocateDeviceItem(
                    deviceName = "INcardio X",
                    deviceHardwareVersion = DeviceType.INCARDIO_V3,
                    deviceFirmwareVersion = 6,
                    firmwareChecksum = null,
                    deviceAddress = "AB:CD:EF:12:34:56",
                    batteryInfo = BatteryInfoModel(80, false, 120, 3000),
                    showSPO2Warning = true,
                    supportedInterfaces = setOf(
                        IOOperator.Interface.USB_SERIAL,
                        IOOperator.Interface.BLUETOOTH_NATIVE,
                        IOOperator.Interface.SOCKET_TCP,
                    ),
                    appVersionCode = 7,
                    requiresFirmwareUpdate = true,
                ),
                deviceModel = selectedIOInterface,
                onDeviceModelChange = { it: IOOperator.Interface -> selectedIOInterface = it },
            )
        }
}
