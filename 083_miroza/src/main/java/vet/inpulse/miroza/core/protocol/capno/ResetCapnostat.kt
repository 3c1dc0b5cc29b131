/*
 * Defines a singleton packet that asks the capnostat to reset and carries no data.
 */
package vet.inpulse.miroza.core.protocol.capno

data object ResetCapnostat : RespironicsPacket()
