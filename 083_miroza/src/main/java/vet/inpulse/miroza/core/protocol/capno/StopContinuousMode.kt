/*
 * Packet singleton without fields. It compares equal only to itself and prints as its name.
 */
package vet.inpulse.miroza.core.protocol.capno

data object StopContinuousMode : RespironicsPacket()
