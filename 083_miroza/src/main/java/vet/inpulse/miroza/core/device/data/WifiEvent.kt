/*
 * Models Wi‑Fi events as a sealed hierarchy: scan start and end, found access points, connection
 * and disconnection, and IPv4 or IPv6 addresses gained or lost. Each subtype passes its fixed Type
 * tag to the base class. Code can therefore switch exhaustively on the subtype or read the tag.
 */
package vet.inpulse.miroza.core.device.data

import java.net.Inet6Address

/**
 * Despite its name, the byte property holds a Type; the numeric code is Type.byte.
 */
sealed class WifiEvent(val byte: Type) {
    /**
     * Each code is passed as a Byte constant, so it must fit the signed range; 0x7F, used by
     * Unknown, is the largest positive value.
     */
    enum class Type(val byte: Byte) {
        ScanStarted(0x01),
        ScanFinished(0x02),
        AccessPointFound(0x11),
        Connected(0x21),
        Disconnected(0x22),
        GotIpv4(0x41),
        LostIpv4(0x42),
        GotIpv6(0x61),
        LostIpv6(0x62),
        Unknown(0x7f)
    }

    /**
     * Events without a payload are data objects, so each one has a single instance.
     */
    data object ScanStarted : WifiEvent(Type.ScanStarted)

    data object ScanFinished : WifiEvent(Type.ScanFinished)

    data class AccessPointFound(val ap: AccessPoint) : WifiEvent(Type.AccessPointFound)

    data class Connected(val ap: AccessPoint) : WifiEvent(Type.Connected)

    data class Disconnected(val reason: WifiDisconnectReason) : WifiEvent(Type.Disconnected)

    data class GotIpv4(val ap: AccessPoint, val info: Ipv4Info) : WifiEvent(Type.GotIpv4)

    data class LostIpv4(val ap: AccessPoint) : WifiEvent(Type.LostIpv4)

    data class GotIpv6(val ap: AccessPoint, val ipv6: Inet6Address) : WifiEvent(Type.GotIpv6)

    data class LostIpv6(val ap: AccessPoint) : WifiEvent(Type.LostIpv6)

    data object Unknown : WifiEvent(Type.Unknown)
}
