/*
 * One question entry: name labels, record type, class and unicast flag.
 */
package vet.inpulse.miroza.core.mdns

data class DnsQuestion(
    val labels: List<String>,
    val qType: DnsRecordType,
    val qClass: DnsClass,
    val unicast: Boolean,
)
