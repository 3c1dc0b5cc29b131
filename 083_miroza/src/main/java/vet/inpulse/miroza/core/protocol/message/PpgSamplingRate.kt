package vet.inpulse.miroza.core.protocol.message

/**
 * The only valid sampling rates are 250 and 500 Hz, enforced in this enum level.
 */
enum class PpgSamplingRate(val protocolByte: Byte, val nominal: Float) {
    /**
     * Bytes are 0b01 and 0b10; no entry matches zero or any other byte.
     */
    Hz250(0b01.toByte(), 250f),
    Hz500(0b10.toByte(), 500f),
    ;

    companion object {
        /**
         * Linear search over two entries; an unknown byte throws IllegalArgumentException rather
         * than returning null.
         */
        fun fromByte(b: Byte): PpgSamplingRate {
            return entries.find { it.protocolByte == b }
                ?: throw IllegalArgumentException("Invalid PpgSamplingRate value: $b")
        }
    }
}
