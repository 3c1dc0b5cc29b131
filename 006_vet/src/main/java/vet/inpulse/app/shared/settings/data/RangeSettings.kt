/*
 * Defines a serializable sealed family of float settings, each with a value, bounds and a step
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
     * Computed as steps minus two, so 10 steps yield 8.
     */
    val sliderSteps: Int
        get() = steps - 2
}
