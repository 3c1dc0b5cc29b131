package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

/**
 * ECG beep frequency in Hz. Valid range [MIN_HZ, MAX_HZ], default 800.
 */
@Serializable
data class BeepFrequency(
    override val value: Float = 800f,
    override val minValue: Float = MIN_HZ,
    override val maxValue: Float = MAX_HZ,
    override val steps: Int = 0,
) : RangeSettings {

    /**
     * The bounds are also the constructor defaults for minValue and maxValue, so a default
     * instance carries the full 200 to 1500 Hz range.
     */
    companion object {
        const val MIN_HZ = 200f
        const val MAX_HZ = 1500f

        /**
         * Shared instance built from all defaults: 800 Hz, zero steps.
         */
        val Default: BeepFrequency = BeepFrequency()
    }
}
