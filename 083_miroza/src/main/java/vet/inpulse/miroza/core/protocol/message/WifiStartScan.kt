package vet.inpulse.miroza.core.protocol.message

/**
 * Message to start WiFi network scan.
 */
data object WifiStartScan : Message(MessageType.WifiStartScan)
