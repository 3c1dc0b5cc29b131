package vet.inpulse.miroza.core.protocol.message

/**
 * Base type for the optional data that can accompany a message; its only kind is a timestamp.
 */
sealed class OptionalData

// Currently, there's only a timestamp.
