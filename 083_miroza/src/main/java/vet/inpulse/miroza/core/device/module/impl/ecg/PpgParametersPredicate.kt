package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PpgParameters

/**
 * PpgParameters メッセージかどうかを判定する.
 */
internal class PpgParametersPredicate {
    /**
     * Messageのインスタンスを判定する.
     *
     * @return true If the supplied message is PpgParameters.
     */
    suspend operator fun invoke(message: Message): Boolean {
        // Matches subclasses of PpgParameters too, since this is a type check rather than a class
        // equality test.
        return message is PpgParameters
    }
}
