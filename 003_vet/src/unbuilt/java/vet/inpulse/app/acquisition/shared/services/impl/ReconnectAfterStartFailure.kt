package vet.inpulse.app.acquisition.shared.services.impl

import vet.inpulse.miroza.core.device.types.Device

internal suspend fun RecordAcquisitionHandlerImpl.reconnectAfterStartFailure(
    device: Device,
    startAcquisitionResult: Result<Any>
) {
    // Passes the start failure as the disconnection cause; a successful result does not reconnect.
    tryToReconnect(device.deviceInfo, startAcquisitionResult.exceptionOrNull() ?: return)
}
