/*
 * Battery state, either Unknown or a Normal reading with optional temperature and charging flag.
 */
package vet.inpulse.miroza.core.device.data

sealed interface BatteryInfo {
    object Unknown : BatteryInfo

    data class Normal(
        val durationInMinutes: Int,
        val charge: Int,
        val tempKelvinTimes10: Int? = null,
        val isCharging: Boolean? = null
    ) : BatteryInfo {
        /**
         * Converts tenths of kelvin to Celsius, e.g. 2981 gives 298.1 - 273.15 ≈ 24.95; null
         * without a reading.
         */
        val tempCelsius get() = tempKelvinTimes10?.let { it / 10f - 273.15f }
    }
}
