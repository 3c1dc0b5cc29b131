/*
 * Wire values for the header opcode field of DNS messages.
 */
package vet.inpulse.miroza.core.mdns

enum class DnsOpcode(val value: Short) {
    QUERY(0),
    IQUERY(1),
    STATUS(2)
}
