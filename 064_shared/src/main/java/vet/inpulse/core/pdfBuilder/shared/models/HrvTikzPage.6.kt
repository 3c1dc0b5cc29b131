package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Every size and position field is required, and all are private, so these values are only reached
 * through serialization.
 */
@Serializable
data class HrvTikzPage(
    private val title: String,
    private val width: Float,
    private val height: Float,
    private val xPositionCM: Float,
    private val yPositionCM: Float,
    private val widthMM: Float,
    private val heightMM: Float,
    private val xPositionMM: Float,
    private val yPositionMM: Float,
) : LatexPdfPage {

    /**
     * The deprecated parameters must stay declared before the millimetre ones, because those
     * defaults read them. With kotlinx.serialization, a payload that omits the millimetre keys
     * still decodes, taking them from the deprecated keys. Colour defaults are six hex digits with
     * no leading '#'.
     */
    @Serializable
    data class HistogramChart(
        val title: String,
        val xInit: Int,
        val xEnd: Int,
        val xLabel: String,
        val yInit: Int,
        val yEnd: Int,
        val step: Float,
        val xMajorGridIncrement: Float,
        val xMinorGridIncrement: Float,
        val yMajorGridIncrement: Float,
        val yMinorGridIncrement: Float,
        val signalsCommand: String,

        @Deprecated("Use xPositionMM instead", replaceWith = ReplaceWith("xPositionMM"))
        val xPositionCM: Float? = null,
        @Deprecated("Use yPositionMM instead", replaceWith = ReplaceWith("yPositionMM"))
        val yPositionCM: Float? = null,
        @Deprecated("Use widthMM instead", replaceWith = ReplaceWith("widthMM"))
        val width: Float? = null,
        @Deprecated("Use heightMM instead", replaceWith = ReplaceWith("heightMM"))
        val height: Float? = null,

        // Millimetre values fall back to the deprecated ones when not given
        val xPositionMM: Float? = xPositionCM,
        val yPositionMM: Float? = yPositionCM,
        val widthMM: Float? = width,
        val heightMM: Float? = height,

        // --- Parâmetros de estilo ---
        val majorGridColor: String = "B0B0B0",
        val minorGridColor: String = "D0D0D0",
        val barColor: String = "A10043"
    )
}
