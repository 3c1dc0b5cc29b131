package vet.inpulse.miroza.core.mdns

import java.net.Inet4Address

/**
 * Service description for mDNS server
 */
data class MdnsService(
    val hostname: String,
    val ipv4Addresses: List<Inet4Address>,
    val port: Int,
    val service: List<String>,
    val txt: Map<String, String?>
)
