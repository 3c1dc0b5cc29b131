/*
 * Message whose only payload is a PpgState, sent under the PpgSetParameters type.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgState

internal data class PpgSetParameters(val params: PpgState) : Message(MessageType.PpgSetParameters)
