/*
 * Packet with one CO2 and O2 float sample, a counter byte and a nullable DataParameter.
 */
package vet.inpulse.miroza.core.protocol.capno

data class CO2O2Waveform(
    val counter: Byte,
    val co2: Float,
    val o2: Float,
    val dataParameter: DataParameter?
): RespironicsPacket()
