/*
 * Models a PTR record, passing the PTR type and shared name, class and TTL to DnsRecord.
 */
package vet.inpulse.miroza.core.mdns

data class PtrRecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val ptrDomainName: String,
) : DnsRecord(DnsRecordType.PTR, name, recordClass, ttl)
