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
import vet.inpulse.app.devicePicker.data.DevicePickerItem
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Composable singletons for [DevicePickerItemView] content.
 */
object `ComposableSingletons$DevicePickerItemViewKt` {
    /**
     * Small badge drawn at the top end corner of a badged box.
     */
    internal val `lambda$_542604027`: @Composable BoxScope.() -> Unit = {
        Badge(
            modifier =
                Modifier
                    .size(8.dp)
                    .align(Alignment.TopEnd)
                    .offset(4.dp, (-8).dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    }

    /**
     * Preview content for [DevicePickerItemView].
     */
    internal val `lambda$343081393`: @Composable () -> Unit = {
        var selected by remember { mutableStateOf<IOOperator.Interface?>(null) }
        val battery = BatteryInfoModel(80, false, 120, 3000)
        val item = DevicePickerItem(
            "INcardio X",
            DeviceType.INCARDIO_V3,
            6,
            null,
            "AB:CD:EF:12:34:56",
            battery,
            true,
            setOf(
                IOOperator.Interface.USB_SERIAL,
                IOOperator.Interface.BLUETOOTH_NATIVE,
                IOOperator.Interface.SOCKET_TCP
            ),
            7
        )
        DevicePickerItemView(item, selected, remember { { it: IOOperator.Interface -> selected = it } })
    }
}
