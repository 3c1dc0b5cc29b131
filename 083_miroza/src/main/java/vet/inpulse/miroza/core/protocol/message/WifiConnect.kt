package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.WifiConnectionInfo

/**
 * Message to connect to WiFi network with given credentials.
 *
 * @property connection WiFi connection information
 */
data class WifiConnect(val connection: WifiConnectionInfo) : Message(MessageType.WifiConnect)
