package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.protocol.message.StartTemp
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Sends [StartTemp] and tells whether it was acknowledged.
 */
internal suspend fun InMonitorBasic.checkTempStart(scope: CoroutineScope): Boolean {
    // True only for a successful acknowledgement; a nack or failure gives false. The scope
    // argument is ignored.
    return interactor.sendAndCheckAckOrNack(
        StartTemp
    ).isSuccessAndTrue()
}
