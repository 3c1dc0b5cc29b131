/*
 * Message whose only payload is a PpgState, sent under the PpgParameters type.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgState

internal data class PpgParameters(val params: PpgState) : Message(MessageType.PpgParameters)
