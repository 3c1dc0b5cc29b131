/*
 * Packet pairing a RevisionFormat with the revision text as a plain String.
 */
package vet.inpulse.miroza.core.protocol.capno

data class SoftwareRevision(
    val revisionFormat: RevisionFormat,
    val revision: String,
) : RespironicsPacket()
