package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.miroza.core.device.types.Device

/**
 * Helper to emit the device into the flow of devices to be converted to BT
 */
internal suspend fun Device.emitToBluetoothFlow(
    devicesToBeConvertedToBluetooth: MutableSharedFlow<Device>,
) = devicesToBeConvertedToBluetooth.emit(this)
