/*
 * Adds to InMonitorBasic a suspend check that is true only when the interactor's ack-or-nack
 * exchange is a success holding true.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.protocol.message.StartEcgPpg
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Sends [StartEcgPpg] and tells whether it was acknowledged.
 */
internal suspend fun InMonitorBasic.checkEcgPpgStart(scope: CoroutineScope): Boolean {
    return interactor.sendAndCheckAckOrNack(
        StartEcgPpg
    ).isSuccessAndTrue()
}
