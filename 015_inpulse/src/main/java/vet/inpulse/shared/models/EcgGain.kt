/*
 * Lists the supported ECG gains in mm/mV, each with a display text and a multiplier label relative
 * to 10 mm/mV (N).
 */
package vet.inpulse.shared.models

enum class EcgGain(val gainValue: Int, val fullDisplayText: String, val gainMultiplier: String) {
    GAIN_5(gainValue = 5, fullDisplayText = "5 mm/mV (N/2)", gainMultiplier = "N/2"),
    GAIN_10(gainValue = 10, fullDisplayText = "10 mm/mV (N)", gainMultiplier = "N"),
    GAIN_20(gainValue = 20, fullDisplayText = "20 mm/mV (2N)", gainMultiplier = "2N"),
    GAIN_30(gainValue = 30, fullDisplayText = "30 mm/mV (3N)", gainMultiplier = "3N"),
    GAIN_40(gainValue = 40, fullDisplayText = "40 mm/mV (4N)", gainMultiplier = "4N");

    companion object {

        /**
         * The number is truncated by toInt before matching, so 20.7 finds GAIN_20. An unlisted
         * value such as 15 falls back to GAIN_10.
         */
        fun parse(value: Number): EcgGain {
            return entries.find { it.gainValue == value.toInt() } ?: default
        }

        val default: EcgGain
            get() = GAIN_10
    }
}
