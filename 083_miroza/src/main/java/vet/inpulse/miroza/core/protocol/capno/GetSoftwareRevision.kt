package vet.inpulse.miroza.core.protocol.capno

/** Requests the software revision in the given format */
data class GetSoftwareRevision(
    val revisionFormat: RevisionFormat
) : RespironicsPacket()
