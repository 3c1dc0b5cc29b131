package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.WifiConfiguration

/**
 * WiFi configuration message from device.
 *
 * @property configuration WiFi configuration parameters
 */
data class WifiConfigurationMessage(val configuration: WifiConfiguration) : Message(MessageType.WifiConfiguration)
