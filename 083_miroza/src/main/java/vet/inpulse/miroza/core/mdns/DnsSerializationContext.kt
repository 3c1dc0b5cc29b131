package vet.inpulse.miroza.core.mdns

import okio.Buffer

/**
 * Context for serializing a DNS message.
 * Keeps track of the labels that have been serialized so far, and the current offset.
 */
class DnsSerializationContext {
    /**
     * The message that is being serialized.
     */
    val buffer: Buffer = Buffer()

    /**
     * The labels that have been serialized so far.
     */
    val labels: MutableMap<String, Long> = mutableMapOf()

    /**
     * Offset added to buffer positions when recording label pointers, for writing that does not
     * start at the message start.
     */
    var baseOffset: Long = 0L
}
