/*
 * Packet carrying a single SensorSetting, held in the settings property.
 */
package vet.inpulse.miroza.core.protocol.capno

data class SetSensorSettings(val settings: SensorSetting) : RespironicsPacket()
