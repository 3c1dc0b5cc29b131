package vet.inpulse.app.theme

import androidx.compose.ui.graphics.Color

/**
 * ECG-analysis palette: grid, signal, heart-rate and autonomic-balance colors.
 */
data class EcgAnalysisColors(
    val majorGrid: Color,
    val minorGrid: Color,
    val ecgSignal: Color,
    val waveformSeparator: Color,
    val minimumHeartRate: Color,
    val meanHeartRate: Color,
    val maximumHeartRate: Color,
    val hrvLine: Color,
    val histogramBar: Color,
    val lorenzPoint: Color,
    val sympathetic: Color,
    val sympatheticText: Color,
    val parasympathetic: Color,
    val parasympatheticText: Color,
)
