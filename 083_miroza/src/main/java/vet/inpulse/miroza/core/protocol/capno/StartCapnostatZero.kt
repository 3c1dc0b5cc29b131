/*
 * Payload-free packet object. Being a data object, its toString is just its name.
 */
package vet.inpulse.miroza.core.protocol.capno

data object StartCapnostatZero : RespironicsPacket()
