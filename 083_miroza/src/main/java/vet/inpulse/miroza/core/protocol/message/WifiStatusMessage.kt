package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.WifiStatus

/**
 * WiFi status message from device.
 *
 * @property status Current WiFi status
 */
data class WifiStatusMessage(val status: WifiStatus) : Message(MessageType.WifiStatus)
