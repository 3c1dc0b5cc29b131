/*
 * Serializable volume setting on a range from 0 to 1, which starts at full volume by default.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class Volume (
    override val value: Float = 1.0f,
    override val minValue: Float = 0f,
    override val maxValue: Float = 1.0f,
    override val steps: Int = 0
): RangeSettings {
    companion object {
        val default = Volume()
    }

    /**
     * Returns the same value widened to Double, with no scaling applied.
     */
    val oscAmplitude get() = value.toDouble()
}
