package vet.inpulse.app.devicePicker.viewModels

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceAndTime

internal class DevicePickerViewModel : ViewModel() {
    /**
     * Starts empty, so observers see an empty list until the first emission arrives.
     */
    val devices = MutableStateFlow<List<DeviceAndTime>>(listOf())
}

/**
 * Device types offered as ECGs; a type listed in none of these groups is never offered.
 */
internal fun getEcgs(): List<DeviceType> = listOf(DeviceType.AGILE, DeviceType.AGILE_V2, DeviceType.INCARDIO, DeviceType.INCARDIO_CS, DeviceType.INCARDIO_V3)
internal fun getMonitors(): List<DeviceType> = listOf(DeviceType.INMONITOR_BASIC, DeviceType.INMONITOR_20)
internal fun getBps(): List<DeviceType> = listOf(DeviceType.BPSCAN, DeviceType.BPSCAN_V2, DeviceType.BPSCAN_S_V1)
