package vet.inpulse.miroza.core.protocol.message

/**
 * Message to request WiFi configuration from device.
 */
data object WifiGetConfiguration : Message(MessageType.WifiGetConfiguration)
