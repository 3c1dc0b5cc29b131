/*
 * Models the Wi-Fi link state as a sealed hierarchy. Each variant carries a Type whose byte is its
 * wire code, and only Connected holds access point and IPv4 data.
 */
package vet.inpulse.miroza.core.device.data

sealed class WifiStatus private constructor(val type: Type) {
    data object Unknown : WifiStatus(Type.Unknown)
    data object Disconnected : WifiStatus(Type.Disconnected)
    data class Connected(
        val ap: AccessPoint,
        val info: Ipv4Info
    ) : WifiStatus(Type.Connected)
    enum class Type(val byte: Byte) {
        Disconnected(0x01), Scanning(0x11), Connected(0x41), Unknown(0x7F),
    }
}
