/*
 * Packet carrying SensorCapabilityFlags values as a list, kept in the given order.
 */
package vet.inpulse.miroza.core.protocol.capno

data class CurrentCapabilities(val capabilities: List<SensorCapabilityFlags>) : RespironicsPacket()
