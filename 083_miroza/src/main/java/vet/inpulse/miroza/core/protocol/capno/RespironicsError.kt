/*
 * Lists the error codes that a NackError carries, with NoError as the first constant.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class RespironicsError {
    NoError,
    Bootcode,
    InvalidCommand,
    Checksum,
    Timeout,
    InvalidByteCount,
    InvalidDataByte,
    SystemFaulty
}
