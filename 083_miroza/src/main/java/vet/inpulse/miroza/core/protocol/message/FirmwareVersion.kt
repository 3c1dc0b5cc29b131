/*
 * A message carrying a hardware byte and an integer firmware version.
 */
package vet.inpulse.miroza.core.protocol.message

internal data class FirmwareVersion(
    val hardwareByte: Byte,
    val firmwareVersion: Int,
) : Message(MessageType.FirmwareVersion)
