package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

// HRV chart page; the nested HRVChart carries the labels, colours, sizes and positions of the chart.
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
    private val yPositionMM: Float
) : LatexPdfPage {
    /**
     * Nullable geometry lets a chart omit any placement; an MM value left unset copies whatever
     * the matching CM or unsuffixed argument held, with no unit conversion, so passing only
     * xPositionCM = 2.5 also yields xPositionMM = 2.5. With kotlinx.serialization, absent fields
     * take these defaults on decode. Colour defaults are six-character strings without a leading
     * '#', so overrides should follow that form.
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
        val xPositionCM: Float? = null,
        val yPositionCM: Float? = null,
        val width: Float? = null,
        val height: Float? = null,
        // Millimetre values fall back to the matching unsuffixed/CM values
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
