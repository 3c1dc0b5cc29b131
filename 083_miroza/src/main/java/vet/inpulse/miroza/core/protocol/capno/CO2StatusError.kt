/*
 * Decodes a Capnostat CO2 status word packed into a Long, wrapped as an inline value class.
 * getByteN pulls one of five bytes, counted from the most significant, and each property reads one
 * bit, a small bit group, or a whole byte. Byte 0 holds a priority code, bytes 1, 3 and 4 hold
 * independent flags, and byte 2 holds three packed enums plus one flag.
 */
package vet.inpulse.miroza.core.protocol.capno

@JvmInline
value class CO2StatusError(val bitfield: Long) {
    /**
     * Byte 0 is bits 32–39 and byte 4 is the low 8 bits, so the mask and shift are placed at
     * (4-byteN)*8. Example: bitfield 0x0102030405 gives getByteN(0)=1 and getByteN(4)=5, each
     * result within 0..255.
     */
    fun getByteN(byteN: Int): Int {
        val shift = (4 - byteN) * 8
        val mask = 0xff.toLong() shl shift
        return ((bitfield and mask) shr shift).toInt()
    }
    /**
     * Each byte 1 flag is true when its bit is set; infix precedence makes this (byte and mask) >
     * 0.
     */
    val co2NoBreathsDetected
        get() = getByteN(1) and 0b01000000 > 0
    val inSleepMode
        get() = getByteN(1) and 0b00100000 > 0
    val co2SensorNotReadyToZero
        get() = getByteN(1) and 0b00010000 > 0
    val co2OutOfRange
        get() = getByteN(1) and 0b00001000 > 0
    val breathsDetected
        get() = getByteN(1) and 0b00000100 > 0
    val checkAdapter
        get() = getByteN(1) and 0b00000010 > 0
    val negativeCo2Error
        get() = getByteN(1) and 0b00000001 > 0
    /**
     * Bits 5–6 of byte 2. Example: byte 2 = 0x4D (0b01001101) gives 2, CurrentDrift; the same byte
     * gives calibration 3 and temperature 1.
     */
    val sourceCurrent : SourceCurrent
        get() {
            val value = getByteN(2)
            val srcCurrent = (value and 0b01100000) shr 5
            val current = when (srcCurrent) {
                0 -> SourceCurrent.Normal
                1 -> SourceCurrent.WaitingForStabilization
                2 -> SourceCurrent.CurrentDrift
                3 -> SourceCurrent.CurrentLimitError
                else -> SourceCurrent.Normal
            }
            return current
        }
    /**
     * Bit 4 of byte 2, between the source current and calibration fields.
     */
    val compensationNotYetSet
        get() = getByteN(2) and 0b00010000 > 0
    /**
     * Bits 2–3 of byte 2; for 0x4D this is 3, ZeroRequiredZeroError.
     */
    val calibrationStatus: CalibrationStatus
        get() {
            val value = getByteN(2)
            val srcCurrent = (value and 0b00001100) shr 2
            val status = when (srcCurrent) {
                0 -> CalibrationStatus.NoZeroInProgress
                1 -> CalibrationStatus.ZeroInProgress
                2 -> CalibrationStatus.ZeroRequired
                3 -> CalibrationStatus.ZeroRequiredZeroError
                else -> CalibrationStatus.NoZeroInProgress
            }
            return status
        }
    /**
     * Bits 0–1 of byte 2 need no shift; 0x4D yields 1, BelowOperationTemperature.
     */
    val temperatureStatus: TemperatureStatus
        get() {
            val value = getByteN(2)
            val srcCurrent = (value and 0b00000011)
            val status = when (srcCurrent) {
                0 -> TemperatureStatus.StableAtOperationTemperature
                1 -> TemperatureStatus.BelowOperationTemperature
                2 -> TemperatureStatus.AboveOperationTemperature
                3 -> TemperatureStatus.TemperatureUnstable
                else -> TemperatureStatus.StableAtOperationTemperature
            }
            return status
        }
    /**
     * Only bits 6 and 5 of byte 3 are read here.
     */
    val eepromChecksumFaulty
        get() = getByteN(3) and 0b01000000 > 0
    val hardwareError
        get() = getByteN(3) and 0b00100000 > 0
    val pumpOff
        get() = getByteN(4) and 0b00001000 > 0
    /**
     * Pneumatic system error flag reported by the Capnostat (byte 4, bit 2).
     */
    val pneumaticSystemError
        get() = getByteN(4) and 0b00000100 > 0
    val pumpLifeExceeded
        get() = getByteN(4) and 0b00000010 > 0
    val sidestreamAdapterNotDetected
        get() = getByteN(4) and 0b00000001 > 0

    /**
     * Byte 0 is read as a whole code, not as bits: 1..10 pick a status, while 0 and 11..255 yield
     * None.
     */
    val prioritizedCO2StatusError : PrioritizedCO2StatusError
        get() {
            val byteN = getByteN(0)
            return when(byteN) {
                1 -> PrioritizedCO2StatusError.SensorOverTemp
                2 -> PrioritizedCO2StatusError.SensorFaulty
                3 -> PrioritizedCO2StatusError.NoMessage
                4 -> PrioritizedCO2StatusError.SleepMode
                5 -> PrioritizedCO2StatusError.ZeroInProgress
                6 -> PrioritizedCO2StatusError.SensorWarmUp
                7 -> PrioritizedCO2StatusError.ZeroRequired
                8 -> PrioritizedCO2StatusError.CO2OutOfRange
                9 -> PrioritizedCO2StatusError.CheckAirwayAdapter
                10 -> PrioritizedCO2StatusError.CheckSamplingLine
                else -> PrioritizedCO2StatusError.None
            }
        }
}
