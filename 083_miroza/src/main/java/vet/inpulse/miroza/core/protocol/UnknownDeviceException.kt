package vet.inpulse.miroza.core.protocol

/**
 * Thrown when no protocol is known for a device type.
 */
class UnknownDeviceException(message: String?) : Exception(message)
