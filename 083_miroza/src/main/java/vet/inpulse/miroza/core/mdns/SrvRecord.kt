/*
 * Models an SRV record, adding priority, weight, port and target host to the common fields
 * DnsRecord holds.
 */
package vet.inpulse.miroza.core.mdns

data class SrvRecord(
    override val name: String,
    override val recordClass: DnsClass,
    override val ttl: Int,
    val priority: Short,
    val weight: Short,
    val port: Short,
    val target: String,
) : DnsRecord(DnsRecordType.SRV, name, recordClass, ttl)
