package vet.inpulse.miroza.core.protocol.message

/**
 * Serial number of the device.
 */
internal data class SerialNumber(val serialNumber: String) : Message(MessageType.SerialNumber)
