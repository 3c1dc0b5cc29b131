package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.WifiEvent

/**
 * WiFi event message from device.
 *
 * @property event WiFi event type and associated data
 */
data class WifiEventMessage(val event: WifiEvent) : Message(MessageType.WifiEvent)
