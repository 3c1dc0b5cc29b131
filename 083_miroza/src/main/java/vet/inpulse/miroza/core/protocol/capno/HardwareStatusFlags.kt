/*
 * Decodes the hardware status bitfield carried by HardwareStatus into named error flags. Each flag
 * reads one bit from byte 1 or byte 2 of the integer, where byte 1 is bits 8-15 and byte 2 is bits
 * 0-7.
 */
package vet.inpulse.miroza.core.protocol.capno

@JvmInline
value class HardwareStatusFlags(private val bitfield: Int) {
    /**
     * Extracts an 8-bit byte by shifting its mask into place and back, for example bitfield 0x4001
     * gives byte 1 = 0x40 and byte 2 = 0x01.
     */
    private fun getByteN(byteN: Int): Int {
        val shift = (2 - byteN) * 8
        val mask = 0xFF shl shift
        return (bitfield and mask) shr shift
    }

    /**
     * True whenever the whole integer is positive, so any set bit in bits 0-30 counts.
     */
    val hasAnyError get() = bitfield > 0

    val pulseWidthWatchdogError get() = getByteN(1) and 0b01000000 > 0

    val pulseWidthRangeError get() = getByteN(1) and 0b00100000 > 0

    val sourceVoltageRangeError get() = getByteN(1) and 0b00010000 > 0

    val biasVoltageRangeError get() = getByteN(1) and 0b00001000 > 0

    val v5VoltageRangeError get() = getByteN(1) and 0b00000100 > 0

    val heaterThermistorError get() = getByteN(1) and 0b00000010 > 0

    val softwareFault get() = getByteN(1) and 0b00000001 > 0

    val programRamChecksumError get() = getByteN(2) and 0b01000000 > 0

    val mainFlashChecksumError get() = getByteN(2) and 0b00100000 > 0

    val co2WarmUpPeriodExceeded get() = getByteN(2) and 0b00010000 > 0

    val o2WarmUpPeriodExceeded get() = getByteN(2) and 0b00001000 > 0
}
