/*
 * A DNS NS record, carrying the name server's domain name in nsdName.
 */
package vet.inpulse.miroza.core.mdns

data class NsRecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val nsdName: String
) : DnsRecord(DnsRecordType.NS, name, recordClass, ttl)
