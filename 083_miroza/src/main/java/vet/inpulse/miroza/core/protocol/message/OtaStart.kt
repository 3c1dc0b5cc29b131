package vet.inpulse.miroza.core.protocol.message

/**
 * OtaStart is a message sent by the phone to the device to initiate an OTA update. It contains the new firmware
 * version that will be flashed.
 */
data class OtaStart(
    val newVersionNumber: Int,
    val totalSize: Int,
    val parallel: Boolean,
) : Message(
    type = MessageType.OtaStart
)
