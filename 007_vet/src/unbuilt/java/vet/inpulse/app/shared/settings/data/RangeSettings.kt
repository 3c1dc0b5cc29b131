/*
 * Sealed serializable contract for float settings bounded by minValue and maxValue with a step
 * count.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
sealed interface RangeSettings {
    val value: Float
    val minValue: Float
    val maxValue: Float
    val steps: Int

    /**
     * Default steps of 3 give 1; fewer than 2 steps goes negative.
     */
    val sliderSteps get() = steps - 2
}
