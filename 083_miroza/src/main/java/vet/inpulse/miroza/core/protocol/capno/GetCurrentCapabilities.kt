/*
 * Fieldless singleton request packet; all uses refer to the same instance.
 */
package vet.inpulse.miroza.core.protocol.capno

data object GetCurrentCapabilities : RespironicsPacket()
