/*
 * Declares the sealed root type for command and response packets, so every subclass must sit in
 * this package and module.
 */
package vet.inpulse.miroza.core.protocol.capno

sealed class RespironicsPacket
