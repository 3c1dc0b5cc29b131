package vet.inpulse.miroza.core.mdns

/**
 * Opaque handle for a server.
 */
@JvmInline
value class ServerHandle(val handle: Int)
