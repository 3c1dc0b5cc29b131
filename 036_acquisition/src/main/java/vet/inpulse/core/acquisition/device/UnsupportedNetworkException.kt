/*
 * Exception holding the Wi-Fi auth mode that is not supported; the mode also appears in its
 * IllegalStateException message.
 */
package vet.inpulse.core.acquisition.device

import vet.inpulse.miroza.core.device.data.WifiAuthMode

data class UnsupportedNetworkException(val authMode: WifiAuthMode): IllegalStateException("Unsupported network with auth $authMode") {
}
