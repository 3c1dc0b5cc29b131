/*
 * Field-less packet singleton. As a data object it equals only itself and prints its name.
 */
package vet.inpulse.miroza.core.protocol.capno

data object StartCO2DataMode : RespironicsPacket()
