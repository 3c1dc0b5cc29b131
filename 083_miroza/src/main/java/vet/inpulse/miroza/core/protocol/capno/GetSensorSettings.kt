/*
 * Packet carrying one SensorSetting value; equality compares that setting.
 */
package vet.inpulse.miroza.core.protocol.capno

data class GetSensorSettings(val settings: SensorSetting) : RespironicsPacket()
