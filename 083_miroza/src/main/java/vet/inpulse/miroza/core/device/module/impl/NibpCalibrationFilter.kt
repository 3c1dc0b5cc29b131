/*
 * Suspendable predicate that accepts a Message only when it is NibpCalibrationParameters,
 * including its subtypes.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.NibpCalibrationParameters

class NibpCalibrationFilter : suspend (Message) -> Boolean {
    override suspend fun invoke(data: Message) = data is NibpCalibrationParameters
}
