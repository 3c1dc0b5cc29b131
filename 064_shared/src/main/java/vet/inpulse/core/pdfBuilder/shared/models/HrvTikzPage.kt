package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Serializable page model; each millimetre field defaults to its deprecated counterpart, so a
 * payload giving only width/height/xPositionCM/yPositionCM still lays out the same, while a given
 * MM value takes precedence and the legacy one is ignored.
 */
@Serializable
data class HrvTikzPage(
    val title: String,
    val parameters: ParametersSection,
    val lorenzChart: LorenzChart,
    val pieChart: PieChart,
    val hrvChart: HRVChart,
    val histogramChart: HistogramChart,
    @Deprecated("Use widthMM instead", ReplaceWith("widthMM"))
    val width: Float = 180f,
    @Deprecated("Use heightMM instead", ReplaceWith("heightMM"))
    val height: Float = 265f,
    @Deprecated("Use xPositionMM instead", ReplaceWith("xPositionMM"))
    val xPositionCM: Float = 0f,
    @Deprecated("Use yPositionMM instead", ReplaceWith("yPositionMM"))
    val yPositionCM: Float = 0f,
    // The millimetre values fall back to the legacy values when not given
    val widthMM: Float = width,
    val heightMM: Float = height,
    val xPositionMM: Float = xPositionCM,
    val yPositionMM: Float = yPositionCM,
    val footnote: String = ""
) : LatexPdfPage
