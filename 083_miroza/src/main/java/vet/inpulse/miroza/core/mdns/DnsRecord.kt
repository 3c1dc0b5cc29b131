package vet.inpulse.miroza.core.mdns

// DNS entry
sealed class DnsRecord(
    val type: DnsRecordType,
    open val name: String,
    open val recordClass: DnsClass,
    open val ttl: Int,
)
