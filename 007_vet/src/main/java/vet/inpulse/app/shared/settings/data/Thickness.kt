/*
 * Defines serializable thickness settings as a sealed family in which each subclass fixes its own
 * allowed range and step count, passes the chosen value up to the shared RangeSettings properties,
 * and offers a default instance through its companion.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
sealed class Thickness(
    override val value: Float,
    override val minValue: Float,
    override val maxValue: Float,
    override val steps: Int = 4,
) : RangeSettings {

    @Serializable
    data class PointMarker(private val thickness: Float) : Thickness(
        value = thickness,
        minValue = 4f,
        maxValue = 10f,
    ) {
        companion object {
            val default = PointMarker(6f)
        }
    }

    @Serializable
    data class LineMarker(private val thickness: Float) : Thickness(
        value = thickness,
        minValue = 1f,
        maxValue = 3f,
    ) {
        companion object {
            val default = LineMarker(2f)
        }
    }

    /**
     * Grid overrides the step count to 3, while the other subclasses keep the default of 4.
     */
    @Serializable
    data class Grid(private val thickness: Float) : Thickness(
        value = thickness,
        minValue = 1f,
        maxValue = 3f,
        steps = 3,
    ) {
        companion object {
            val default = Grid(1f)
        }
    }

    @Serializable
    data class Chart(private val thickness: Float) : Thickness(
        value = thickness,
        minValue = 1f,
        maxValue = 4f,
    ) {
        /**
         * The companion has a name, yet Chart.default is still reached like the other defaults.
         */
        companion object ChartCompanion {
            val default = Chart(2f)
        }
    }
}
