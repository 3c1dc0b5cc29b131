package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage

/**
 * PpgDiagnosisMessage メッセージかどうかを判定する.
 */
internal class PpgDiagnosisMessagePredicate {
    /**
     * Messageのインスタンスを判定する.
     *
     * @return true If the supplied message is PpgDiagnosisMessage.
     */
    suspend operator fun invoke(message: Message): Boolean {
        // Type check only; no field of the message is inspected, so any PpgDiagnosisMessage
        // instance passes.
        return message is PpgDiagnosisMessage
    }
}
