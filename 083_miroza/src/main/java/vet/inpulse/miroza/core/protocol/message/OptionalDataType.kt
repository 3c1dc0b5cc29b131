/*
 * Pairs each optional-data type id with its byte size; TIMESTAMP takes eight.
 */
package vet.inpulse.miroza.core.protocol.message

enum class OptionalDataType(val id: Byte, val size: Byte) {
    UNKNOWN(0x00, 0x00),
    TIMESTAMP(0x01.toByte(), 0x08),
    ;

    companion object {
        fun fromByte(b: Byte): OptionalDataType {
            // Unrecognised ids fall back to UNKNOWN.
            return when (b) {
                TIMESTAMP.id -> TIMESTAMP
                else -> UNKNOWN
            }
        }
    }
}
