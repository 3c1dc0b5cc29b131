package vet.inpulse.miroza.core.protocol.message

/**
 * Message to disconnect from current WiFi network.
 */
data object WifiDisconnect : Message(MessageType.WifiDisconnect)
