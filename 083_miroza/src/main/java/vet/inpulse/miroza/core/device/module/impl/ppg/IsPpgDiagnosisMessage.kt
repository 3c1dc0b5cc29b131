/*
 * Suspending predicate that is true only when the message is a PpgDiagnosisMessage instance.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage

internal val isPpgDiagnosisMessage: suspend (Message) -> Boolean = { message: Message -> message is PpgDiagnosisMessage }
