/*
 * Lists the selectable ECG paper speeds in mm/s, each with its display text.
 */
package vet.inpulse.shared.models

enum class EcgSpeed(val speedValue: Int, val fullDisplayText: String) {
    SPEED_5(5, "5 mm/s"),
    SPEED_10(10, "10 mm/s"),
    SPEED_25(25, "25 mm/s"),
    SPEED_50(50, "50 mm/s"),
    SPEED_100(100, "100 mm/s"),
    SPEED_150(150, "150 mm/s"),
    SPEED_200(200, "200 mm/s");

    companion object {
        /**
         * The number is truncated with toInt before matching. An unlisted value such as 30 falls
         * back to SPEED_50.
         */
        fun parse(value: Number): EcgSpeed {
            return entries.find { it.speedValue == value.toInt() } ?: default
        }

        val default: EcgSpeed
            get() = SPEED_50
    }

}
