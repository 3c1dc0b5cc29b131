/*
 * DNS record of type A that pairs the shared name, class and TTL with an IPv4 address.
 */
package vet.inpulse.miroza.core.mdns

import java.net.Inet4Address

data class ARecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val address: Inet4Address,
) : DnsRecord(
    type = DnsRecordType.A,
    name = name,
    recordClass = recordClass,
    ttl = ttl,
)
