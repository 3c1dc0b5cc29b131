/*
 * Reports whether a message is a PrepareSendEcg, using only a runtime type check.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg

internal suspend fun isPrepareSendEcg(
    message: Message,
): Boolean = message is PrepareSendEcg
