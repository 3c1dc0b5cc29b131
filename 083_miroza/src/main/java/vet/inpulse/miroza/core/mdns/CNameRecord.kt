/*
 * DNS record of type CNAME carrying the canonical name string alongside name, class and TTL.
 */
package vet.inpulse.miroza.core.mdns

data class CNameRecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val cname: String,
) : DnsRecord(
    type = DnsRecordType.CNAME,
    name = name,
    recordClass = recordClass,
    ttl = ttl,
)
