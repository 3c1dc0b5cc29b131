/*
 * Describes a serializable background contrast setting as a float value with a range and step
 * count.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundContrast(
    override val value: Float = 0f,
    override val minValue: Float = 0f,
    override val maxValue: Float = 1f,
    override val steps: Int = 5
) : RangeSettings {
    companion object {
        /**
         * Built from every default argument: value 0, range 0 to 1, steps 5.
         */
        val default = BackgroundContrast()
    }
}
