package vet.inpulse.miroza.core.protocol.message

/**
 * Sampling rates supported by the temperature module.
 *
 * @property value Protocol value byte
 * @property nominal Nominal sampling rate in Hz
 */
enum class TempSamplingRate(val value: Byte, val nominal: Float) {
    Hz1(0x01, 1f),
    Hz2(0x02, 2f);

    companion object {
        /**
         * Linear search over two entries; any byte other than 0x01 or 0x02 throws
         * IllegalArgumentException instead of returning a default.
         */
        fun fromByte(b: Byte): TempSamplingRate =
            entries.firstOrNull { it.value == b }
                ?: throw IllegalArgumentException("Invalid TempSamplingRate value: $b")
    }
}
