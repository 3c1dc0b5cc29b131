package vet.inpulse.miroza.core.mdns

/**
 * Each value is the numeric DNS class code; ANY (255) is only meaningful in queries.
 */
enum class DnsClass(val value: Int) {
    IN(1),      // Internet
    CS(2),      // CSNET (obsolete)
    CH(3),      // CHAOS
    HS(4),      // Hesiod
    ANY(255)
}
