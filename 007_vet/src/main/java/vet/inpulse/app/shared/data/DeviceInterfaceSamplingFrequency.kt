/*
 * Lists the selectable sampling rates in ascending order, which the interface limits rely on.
 */
package vet.inpulse.app.shared.data

enum class DeviceInterfaceSamplingFrequency(val displayText: String, val frequency: Int) {
    HZ_500("500Hz", 500),
    HZ_1000("1kHz", 1000),
    HZ_2000("2kHz", 2000),
    HZ_4000("4kHz", 4000);

    companion object {
        /**
         * Matches exactly, so 1500 gives null.
         */
        fun fromFrequency(frequency: Int): DeviceInterfaceSamplingFrequency? =
            entries.firstOrNull { it.frequency == frequency }
    }
}
