/*
 * Holds a serializable contrast setting as a float range from 1 to 3 in three steps, defaulting to
 * 2.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class Contrast(
    override val value: Float,
    override val minValue: Float = 1f,
    override val maxValue: Float = 3f,
    override val steps: Int = 3,
) : RangeSettings {

    companion object {
        val Default = Contrast(2f)
    }
}
