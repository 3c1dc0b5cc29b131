/*
 * Suspending predicate that returns true only when the message is a PpgParameters instance.
 */
package vet.inpulse.miroza.core.device.module.impl.ppg

import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.PpgParameters

internal val isPpgParametersMessage: suspend (Message) -> Boolean = { message: Message -> message is PpgParameters }
