package vet.inpulse.miroza.core.protocol.message

/**
 * Unknown or unsupported message.
 *
 * @property cmdByte The command byte that could not be identified
 */
data class UnknownMessage(val cmdByte: Byte? = null) : Message(MessageType.Unknown)
