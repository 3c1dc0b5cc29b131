package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Every size and position field is required here, in both the legacy and the millimetre form.
 * Serialized input must supply all of them.
 */
@Serializable
class HrvTikzPage(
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
     * When a millimetre field is absent, its default copies the matching legacy field unchanged,
     * with no unit conversion. This works only because Kotlin evaluates defaults after the earlier
     * parameters are set. It also applies when deserializing input that omits the field. If both
     * are absent, the field stays null. Colours are six hex digits with no leading '#'.
     */
    @Serializable
    data class HRVChart(
        val title: String,
        val xInit: Int,
        val xEnd: Int,
        val xLabel: String,
        val yInit: Int,
        val yEnd: Int,
        val xMajorGridIncrement: Int,
        val xMinorGridIncrement: Int,
        val yMajorGridIncrement: Int,
        val yMinorGridIncrement: Int,
        val yLabel: String,
        val minHeartRateLabel: String,
        val meanHeartRateLabel: String,
        val maxHeartRateLabel: String,
        val signalsCommand: String,
        @Deprecated("Use xPositionMM instead", ReplaceWith("xPositionMM"))
        val xPositionCM: Float? = null,
        @Deprecated("Use yPositionMM instead", ReplaceWith("yPositionMM"))
        val yPositionCM: Float? = null,
        @Deprecated("Use widthMM instead", ReplaceWith("widthMM"))
        val width: Float? = null,
        @Deprecated("Use heightMM instead", ReplaceWith("heightMM"))
        val height: Float? = null,
        // Millimetre values fall back to the legacy values when not given
        val xPositionMM: Float? = xPositionCM,
        val yPositionMM: Float? = yPositionCM,
        val widthMM: Float? = width,
        val heightMM: Float? = height,
        val minHeartRateColor: String = "008345",
        val meanHeartRateColor: String = "FFC300",
        val maxHeartRateColor: String = "6C63FF",
        val majorGridColor: String = "B0B0B0",
        val minorGridColor: String = "D0D0D0",
        val lineColor: String = "A10043"
    )
}
