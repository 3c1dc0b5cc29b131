/*
 * DNS record of type AAAA that pairs the shared name, class and TTL with an IPv6 address.
 */
package vet.inpulse.miroza.core.mdns

import java.net.Inet6Address

data class AAAARecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val address: Inet6Address,
) : DnsRecord(
    type = DnsRecordType.AAAA,
    name = name,
    recordClass = recordClass,
    ttl = ttl,
)
