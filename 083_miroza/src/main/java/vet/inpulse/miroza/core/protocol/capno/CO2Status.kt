package vet.inpulse.miroza.core.protocol.capno

/**
 * CO2 status.
 */
data class CO2Status(
    /**
     * Prioritized CO2 status.
     */
    val prioritizedCO2StatusError: PrioritizedCO2StatusError,
    /**
     * CO2 status - no breaths detected.
     */
    val co2NoBreathsDetected: Boolean,
    /**
     * In sleep mode.
     */
    val inSleepMode: Boolean,
    /**
     * CO2 sensor not ready to zero.
     */
    val co2SensorNotReadyToZero: Boolean,
    /**
     * CO2 out of range.
     */
    val co2OutOfRange: Boolean,
    /**
     * Breaths detected.
     */
    val breathsDetected: Boolean,
    /**
     * Check adapter.
     */
    val checkAdapter: Boolean,
    /**
     * Negative CO2 value error.
     */
    val negativeCo2Error: Boolean,
    /**
     * Source current.
     */
    val sourceCurrent: SourceCurrent,
    /**
     * Compensation not yet set.
     */
    val compensationNotYetSet: Boolean,
    /**
     * Calibration status.
     */
    val calibrationStatus: CalibrationStatus,
    /**
     * Temperature status.
     */
    val temperatureStatus: TemperatureStatus,
    /**
     * EEPROM checksum faulty.
     */
    val eepromChecksumFaulty: Boolean,
    /**
     * Hardware error.
     */
    val hardwareError: Boolean,
    /**
     * Pump off.
     */
    val pumpOff: Boolean,
    /**
     * Pneumatic (sampling) system error.
     */
    val pneumaticSystemError: Boolean,
    /**
     * Pump life exceeded.
     */
    val pumpLifeExceeded: Boolean,
    /**
     * Side stream adapter not detected.
     */
    val sidestreamAdapterNotDetected: Boolean,
    /**
     * Reverse - CO2 not ready to zero (defaults to [breathsDetected]).
     */
    val reverseNotReadyToZero: Boolean = breathsDetected,
    /**
     * Reverse breaths detected (defaults to [pneumaticSystemError]).
     */
    val reverseBreathsDetected: Boolean = pneumaticSystemError,
    /**
     * Reverse - no breaths detected.
     */
    val reverseNoBreathsDetected: Boolean,
    /**
     * Reverse - warming up.
     */
    val reverseWarmingUp: Boolean,
    /**
     * Raw value of [CO2Status] as [Long].
     */
    val rawValue: Long
) : DataParameter() {

    /**
     * fromStatusBitfield passes neither reverseNotReadyToZero nor reverseBreathsDetected, so those
     * two always take their defaults and mirror breathsDetected and pneumaticSystemError. Only
     * reverseNoBreathsDetected and reverseWarmingUp are decoded here, straight from raw bytes
     * rather than through a CO2StatusError accessor: bit 0x40 of byte 4 and bit 0x01 of byte 1.
     * Each test is "masked value > 0", so any set bit in the mask gives true; for example, byte 4
     * = 0x41 masks to 0x40 and sets reverseNoBreathsDetected. rawValue keeps the whole bitfield
     * unchanged, so two statuses that decode to the same flags still differ under data-class
     * equality when their raw values differ. Every other field is copied one-to-one from the
     * accessor of the same name, so adding a constructor parameter with no default means adding
     * its mapping here too.
     */
    companion object {

        /**
         * Parse status from CO2 status bitfield.
         *
         * @param status CO2 status bitfield
         * @return parsed CO2 status
         */
        fun fromStatusBitfield(status: CO2StatusError): CO2Status = CO2Status(
            prioritizedCO2StatusError = status.prioritizedCO2StatusError,
            co2NoBreathsDetected = status.co2NoBreathsDetected,
            inSleepMode = status.inSleepMode,
            co2SensorNotReadyToZero = status.co2SensorNotReadyToZero,
            co2OutOfRange = status.co2OutOfRange,
            breathsDetected = status.breathsDetected,
            checkAdapter = status.checkAdapter,
            negativeCo2Error = status.negativeCo2Error,
            sourceCurrent = status.sourceCurrent,
            compensationNotYetSet = status.compensationNotYetSet,
            calibrationStatus = status.calibrationStatus,
            temperatureStatus = status.temperatureStatus,
            eepromChecksumFaulty = status.eepromChecksumFaulty,
            hardwareError = status.hardwareError,
            pumpOff = status.pumpOff,
            pneumaticSystemError = status.pneumaticSystemError,
            pumpLifeExceeded = status.pumpLifeExceeded,
            sidestreamAdapterNotDetected = status.sidestreamAdapterNotDetected,
            reverseNoBreathsDetected = (status.getByteN(4) and 0x40) > 0,
            reverseWarmingUp = (status.getByteN(1) and 0x01) > 0,
            rawValue = status.bitfield
        )
    }
}
