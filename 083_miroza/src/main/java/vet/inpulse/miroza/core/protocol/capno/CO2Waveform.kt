/*
 * Waveform packet with a byte counter, one float sample and an optional parameter.
 */
package vet.inpulse.miroza.core.protocol.capno

data class CO2Waveform(val counter: Byte, val data: Float, val parameters: DataParameter?) : RespironicsPacket()
