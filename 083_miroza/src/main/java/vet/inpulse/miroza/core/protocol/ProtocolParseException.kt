package vet.inpulse.miroza.core.protocol

/**
 * Raised (or returned inside a failed Result) when incoming bytes can't be parsed into a message.
 */
class ProtocolParseException(message: String?) : Exception(message)
