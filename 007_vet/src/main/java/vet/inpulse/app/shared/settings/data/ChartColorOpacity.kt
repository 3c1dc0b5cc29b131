/*
 * Serializable opacity range settings: each subtype fixes its own minimum and maximum, passes its
 * stored opacity as the value, and keeps three steps by default.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
sealed class ChartColorOpacity(
    override val value: Float,
    override val minValue: Float,
    override val maxValue: Float,
    override val steps: Int = 3,
) : RangeSettings {

    @Serializable
    data class Default(private val opacity: Float) : ChartColorOpacity(opacity, 0.7f, 1f) {

        companion object {
            val default = Default(0.85f)
        }
    }

    @Serializable
    data class AreaMarker(private val opacity: Float) : ChartColorOpacity(opacity, 0.25f, 0.55f) {

        companion object {
            val default = AreaMarker(0.4f)
        }
    }
}
