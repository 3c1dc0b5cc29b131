/*
 * Models a TXT record whose data is kept as a list of strings.
 */
package vet.inpulse.miroza.core.mdns

data class TxtRecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val txtData: List<String>,
) : DnsRecord(DnsRecordType.TXT, name, recordClass, ttl)
