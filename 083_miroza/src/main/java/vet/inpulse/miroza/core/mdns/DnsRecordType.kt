package vet.inpulse.miroza.core.mdns

/**
 * Values are the numeric DNS TYPE codes of the records handled here; ALL (255) is the query type
 * asking for every record.
 */
enum class DnsRecordType(val value: Short) {
    /**
     * Stored as Short because DNS types are 16-bit on the wire.
     */
    A(1),
    NS(2),
    CNAME(5),
    PTR(12),
    TXT(16),
    AAAA(28),
    SRV(33),
    ALL(255)
}
