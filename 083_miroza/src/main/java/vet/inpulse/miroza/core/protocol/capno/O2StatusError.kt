/*
 * Decodes the O2 status bitfield carried by O2Status into a readiness flag and four multi-bit
 * states. Each getter takes byte 1 (bits 8-15) or byte 2 (bits 0-7), masks a one- or two-bit group
 * and shifts it down to 0..3. That value then picks an enum constant in declaration order.
 */
package vet.inpulse.miroza.core.protocol.capno

@JvmInline
value class O2StatusError(private val bitfield: Int) {
    /**
     * Isolates one byte, for example bitfield 0x1234 gives byte 1 = (0x1234 and 0xFF00) shr 8 =
     * 0x12 and byte 2 = 0x34.
     */
    private fun getByteN(byteN: Int): Int {
        val shift = (2 - byteN) * 8
        val mask = 0xFF shl shift
        return (bitfield and mask) shr shift
    }

    val o2SensorNotReadyToZero get() = getByteN(1) and 0b01000000 > 0

    /**
     * Uses bits 4-5 of byte 1, for example byte 0x20 gives (0x20 and 0x30) shr 4 = 2, which is
     * SignalFailure. A two-bit group only yields 0 to 3, so the else branch exists only to make
     * the when exhaustive.
     */
    val o2SignalStrength
        get() = getByteN(1).let {
            ((it and 0b00110000) shr 4).let { srcCurrent ->
                when (srcCurrent) {
                    0 -> O2SignalStrength.Normal
                    1 -> O2SignalStrength.LowSignal
                    2 -> O2SignalStrength.SignalFailure
                    3 -> O2SignalStrength.NoAdapterPresent
                    else -> O2SignalStrength.Normal
                }
            }
        }

    /**
     * Uses bits 2-3 of byte 1, for example byte 0x08 gives (0x08 and 0x0C) shr 2 = 2, which is
     * O2ZeroRequired.
     */
    val o2AdapterZeroStatus
        get() = getByteN(1).let {
            ((it and 0b00001100) shr 2).let { o2val ->
                when (o2val) {
                    0 -> O2AdapterZeroStatus.NoO2ZeroInProgress
                    1 -> O2AdapterZeroStatus.O2ZeroInProgress
                    2 -> O2AdapterZeroStatus.O2ZeroRequired
                    3 -> O2AdapterZeroStatus.O2ZeroError
                    else -> O2AdapterZeroStatus.NoO2ZeroInProgress
                }
            }
        }

    /**
     * Uses bits 0-1 of byte 1 with no shift, so byte 0x03 gives O2SystemZeroError.
     */
    val o2SystemZeroStatus
        get() = getByteN(1).let {
            (it and 0b00000011).let { o2Val ->
                when (o2Val) {
                    0 -> O2SystemZeroStatus.NoO2SystemZeroInProgress
                    1 -> O2SystemZeroStatus.O2SystemZeroInProgress
                    2 -> O2SystemZeroStatus.O2SystemZeroRequired
                    3 -> O2SystemZeroStatus.O2SystemZeroError
                    else -> O2SystemZeroStatus.NoO2SystemZeroInProgress
                }
            }
        }

    /**
     * Uses bits 5-6 of byte 2, for example byte 0x40 gives (0x40 and 0x60) shr 5 = 2, which is
     * AboveOperationTemperature.
     */
    val o2TemperatureStatus
        get() = getByteN(2).let {
            ((it and 0b01100000) shr 5).let { tempVal ->
                when (tempVal) {
                    0 -> O2TemperatureStatus.StableAtOperationTemperature
                    1 -> O2TemperatureStatus.BelowOperationTemperature
                    2 -> O2TemperatureStatus.AboveOperationTemperature
                    3 -> O2TemperatureStatus.TemperatureUnstable
                    else -> O2TemperatureStatus.StableAtOperationTemperature
                }
            }
        }
}
