package vet.inpulse.miroza.core.device.data

import kotlin.math.abs
import kotlin.time.Clock

/**
 * One sample from two thermistors; a null t1 or t2 means no temperature, and then delta is null
 * too.
 */
data class TemperatureData(
    // Timestamp in ms
    val timestamp: Long,
    // Temperature for thermistor 1
    val t1: Float?,
    // Temperature for thermistor 2
    val t2: Float?,
    // Voltage for thermistor 1
    val voltageThermistor1: Short,
    // Voltage for thermistor 2
    val voltageThermistor2: Short
) {
    // Difference in absolute value between t1 and t2
    val delta: Float? get() = if (t1 != null && t2 != null) abs(t1 - t2) else null

    companion object {
        /**
         * Placeholder reading stamped with the current time; null temperatures keep delta null and
         * both voltages are set to Short.MAX_VALUE (0x7FFF), never a real zero reading.
         */
        fun empty(): TemperatureData {
            return TemperatureData(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                t1 = null,
                t2 = null,
                voltageThermistor1 = 0x7FFF,
                voltageThermistor2 = 0x7FFF
            )
        }
    }
}
