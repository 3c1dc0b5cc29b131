/*
 * Models the labelled, coloured marker lines drawn over an ECG complex chart, split into a sealed
 * pair of vertical and horizontal kinds.
 */
package vet.inpulse.app.analysis.ecg.charts

import androidx.compose.ui.graphics.Color
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType

sealed interface EcgComplexChartBar {

    val name: String
    val color: Color

    /**
     * Sits at an integer index, carries a marker type, and puts its label at the bottom unless
     * told otherwise.
     */
    data class Vertical(
        val index: Int,
        override val name: String,
        override val color: Color,
        val namePlacement: VerticalNamePlacement = VerticalNamePlacement.BOTTOM,
        val type: EcgMorphologyComplexMarkerType,
    ) : EcgComplexChartBar

    /**
     * Sits at a Float value, carries a parameter type, and puts its label on the left by default.
     */
    data class Horizontal(
        val value: Float,
        override val name: String,
        override val color: Color,
        val namePlacement: HorizontalNamePlacement = HorizontalNamePlacement.LEFT,
        val type: EcgMorphologyComplexParameterType,
    ) : EcgComplexChartBar

    enum class HorizontalNamePlacement {
        LEFT,
        RIGHT,
    }

    enum class VerticalNamePlacement {
        TOP,
        BOTTOM,
    }
}
