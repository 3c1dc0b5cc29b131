package vet.inpulse.miroza.core.protocol.message

/**
 * Message to request WiFi status from device.
 */
data object WifiGetStatus : Message(MessageType.WifiGetStatus)
