/*
 * Outcome of a Wi-Fi connect attempt: IPv4 details on success, or a reason and optional cause.
 */
package vet.inpulse.miroza.core.device.data

sealed interface WifiConnectResult {
    data class Success(val ipv4: Ipv4Info) : WifiConnectResult
    data class Failed(
        val reason: Reason,
        val error: Throwable? = null
    ) : WifiConnectResult {
        enum class Reason {
            TIMEOUT,
            EXCEEDED_NUMBER_OF_DISCONNECT_EVENTS,
            OTHER
        }
    }
}
