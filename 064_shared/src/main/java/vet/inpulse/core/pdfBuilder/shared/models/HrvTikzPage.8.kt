package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Carries both centimetre and millimetre positions side by side; nothing here derives one pair
 * from the other.
 */
@Serializable
data class HrvTikzPage(
    val title: String,
    val xPositionCM: Float,
    val yPositionCM: Float,
    val xPositionMM: Float,
    val yPositionMM: Float,
    val chartsPerRow: Int,
    val charts: List<LorenzChart>,
) : LatexPdfPage {

    /**
     * Values are copied straight across, not converted: the millimetre defaults take the
     * deprecated centimetre values as they are, so a caller passing only xPositionCM = 2.5 gets
     * xPositionMM = 2.5.
     */
    @Serializable
    data class LorenzChart(
        val title: String,
        val axisInit: Int,
        val axisEnd: Int,
        val axisMajorGridIncrement: Float,
        val xLabel: String,
        val yLabel: String,
        val signalsCommand: String,

        @Deprecated("Use xPositionMM instead", ReplaceWith("xPositionMM"))
        val xPositionCM: Float? = null,
        @Deprecated("Use yPositionMM instead", ReplaceWith("yPositionMM"))
        val yPositionCM: Float? = null,
        @Deprecated("Use sizeMM instead", ReplaceWith("sizeMM"))
        val size: Float? = null,
        // The millimetre values fall back to the deprecated ones when not given.
        val xPositionMM: Float? = xPositionCM,
        val yPositionMM: Float? = yPositionCM,
        val sizeMM: Float? = size,

        val majorGridColor: String = "B0B0B0",
        val pointColor: String = "A10043",
    )
}
