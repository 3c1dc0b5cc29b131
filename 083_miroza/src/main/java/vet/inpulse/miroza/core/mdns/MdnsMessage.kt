/*
 * Pairs a decoded DNS message with the socket address it came from.
 */
package vet.inpulse.miroza.core.mdns

import java.net.InetSocketAddress

data class MdnsMessage(
    val message: DnsMessage,
    val from: InetSocketAddress
)
