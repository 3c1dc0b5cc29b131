/*
 * Holds codec settings: length-field width, size limits capped at 8192, optional start byte.
 */
package vet.inpulse.miroza.core.protocol

data class CodecSpec(
    val sizeBytes: Int,
    val maxWriteSize: Long = calculateMaxPacketSize(sizeBytes).coerceAtMost(8 * 1024),
    val maxReceiveSize: Long = calculateMaxPacketSize(sizeBytes).coerceAtMost(8 * 1024),
    val startByte: UByte? = 0x7Eu,
) {
    companion object {
        /**
         * Largest length-field value: sizeBytes 2 gives 65535.
         */
        fun calculateMaxPacketSize(sizeBytes: Int) = (1L shl 8 * sizeBytes) - 1
    }
}
