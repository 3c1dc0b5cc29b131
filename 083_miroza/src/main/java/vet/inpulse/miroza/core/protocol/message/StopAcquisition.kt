/*
 * Carries a list of DeviceStreamModule values in a StopAcquisition protocol message.
 */
package vet.inpulse.miroza.core.protocol.message

public data class StopAcquisition(
    val modules: List<DeviceStreamModule>,
) : Message(MessageType.StopAcquisition)
