package vet.inpulse.miroza.core.protocol.message

/**
 * Timestamp carried as optional data.
 */
data class Timestamp(val timestamp: Long) : OptionalData()
