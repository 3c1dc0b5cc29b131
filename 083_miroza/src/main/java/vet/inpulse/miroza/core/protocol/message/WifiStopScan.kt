package vet.inpulse.miroza.core.protocol.message

/**
 * Message to stop WiFi network scan.
 */
data object WifiStopScan : Message(MessageType.WifiStopScan)
