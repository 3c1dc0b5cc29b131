package vet.inpulse.miroza.core.protocol

/**
 * Thrown when a message can't be written by a protocol, e.g. it is not supported by it.
 */
class ProtocolSerializationException(message: String?) : Exception(message)
