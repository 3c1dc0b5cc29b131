/*
 * Holds the colours for the P, QRS and T waves and gaps on morphology charts.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.ui.graphics.Color

internal data class MorphologyChartsColors(
    val pColor: Color,
    val qrsColor: Color,
    val tColor: Color,
    val gapColor: Color,
)
