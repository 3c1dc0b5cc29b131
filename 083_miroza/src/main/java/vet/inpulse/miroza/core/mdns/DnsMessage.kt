/*
 * Holds a DNS message as header flags plus the question list and three record sections.
 */
package vet.inpulse.miroza.core.mdns

data class DnsMessage(
    val id: Short,
    val response: Boolean,
    val opcode: DnsOpcode,
    val authoritativeAnswer: Boolean,
    val truncated: Boolean,
    val recursionDesired: Boolean,
    val recursionAvailable: Boolean,
    val responseCode: DnsResponseCode,
    val questions: List<DnsQuestion>,
    val answers: List<DnsRecord>,
    val authorities: List<DnsRecord>,
    val additionalRecords: List<DnsRecord>,
) {
    /**
     * Concatenated in section order, answers first; each access builds a new list.
     */
    val allRecords: List<DnsRecord>
        get() = answers + authorities + additionalRecords
}
