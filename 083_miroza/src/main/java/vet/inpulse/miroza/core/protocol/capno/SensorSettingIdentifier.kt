/*
 * Pairs each sensor setting with a one-byte identifier. The codes are sparse: 0x02, 0x03, 0x0A,
 * 0x0C–0x11 and 0x16 are absent.
 */
package vet.inpulse.miroza.core.protocol.capno

enum class SensorSettingIdentifier(val byte: Byte) {
    /**
     * Byte and ordinal agree only here and on BAROMETRIC_PRESSURE, so look entries up by byte.
     */
    INVALID(0x00),
    BAROMETRIC_PRESSURE(0x01),
    GAS_TEMPERATURE(0x04),
    CURRENT_ETCO2_TIME_PERIOD(0x05),
    NO_BREATHS_DETECTED(0x06),
    CURRENT_CO2_UNITS(0x07),
    SLEEP_MODE(0x08),
    ZERO_GAS_TYPE(0x09),
    GAS_COMPENSATIONS(0x0B),
    SENSOR_PART_NUMBER(0x12),
    OEM_ID(0x13),
    SENSOR_SERIAL_NUMBER(0x14),
    HARDWARE_REVISION(0x15),
    TOTAL_USE_TIME(0x17),
    LAST_ZERO_TIME(0x18),
    TOTAL_PUMP_USE_TIME(0x19),
    MAX_PUMP_USE_TIME(0x1A),
    DISABLE_SAMPLING_PUMP(0x1B),
}
