/*
 * Singleton packet with no payload. Equality and toString come from the data object form.
 */
package vet.inpulse.miroza.core.protocol.capno

data object StartCO2O2DataMode : RespironicsPacket()
