package vet.inpulse.miroza.core.protocol.message

/**
 * OtaChunk is a message sent by the phone to the device to deliver a chunk of firmware data. Chunks are addressed via
 * their sequence numbers.
 */
data class OtaChunk(
    val sequenceNumber: Int,
    val data: ByteArray,
    val offset: Int,
    val length: Int
) : Message(
    type = MessageType.OtaChunk
) {
    // Compares the chunk data by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        // The null check comes first, so a null argument never equals a chunk.
        if (other == null) return false
        if (this === other) return true
        if (other !is OtaChunk) return false
        if (sequenceNumber != other.sequenceNumber) return false
        // Arrays are compared by content, so two chunks built from separate copies of the same
        // bytes are equal.
        if (!data.contentEquals(other.data)) return false
        if (offset != other.offset) return false
        return length == other.length
    }

    override fun hashCode(): Int {
        var result = sequenceNumber
        // Uses the content hash to stay consistent with equals; an array's default hash would
        // differ between equal chunks.
        result = 31 * result + data.contentHashCode()
        result = 31 * result + offset
        result = 31 * result + length
        return result
    }
}
