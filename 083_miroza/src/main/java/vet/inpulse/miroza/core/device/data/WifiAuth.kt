/*
 * Wi-Fi authentication choices; Open and Wpa2Enterprise fix the mode they pass to the base class.
 */
package vet.inpulse.miroza.core.device.data

sealed class WifiAuth(open val mode: WifiAuthMode) {
    data object Open : WifiAuth(WifiAuthMode.Open)
    /**
     * The mode is supplied by the caller, not fixed.
     */
    data class PreSharedKey(
        override val mode: WifiAuthMode,
        val password: String
    ) : WifiAuth(mode)
    data object Wpa2Enterprise : WifiAuth(WifiAuthMode.Wpa2Enterprise)
}
