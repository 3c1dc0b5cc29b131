/*
 * Packet type holding a list of SensorCapabilityFlags values, compared by value as a data class.
 */
package vet.inpulse.miroza.core.protocol.capno

data class AvailableCapabilities(
    val capabilities: List<SensorCapabilityFlags>
): RespironicsPacket()
