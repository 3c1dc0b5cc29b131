package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Serializable data for a TikZ report page; fields are private with no accessors, so their values
 * are only read back through serialization. Position and size are given in both centimetres and
 * millimetres, all required here.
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
     * Line chart with min, mean and max heart-rate series; the colour defaults apply when a field
     * is absent on decode. Position and size fields are nullable with null defaults, so either
     * unit set, both or neither may be supplied.
     */
    @Serializable
    class HRVChart(
        private val title: String,
        private val xInit: Int,
        private val xEnd: Int,
        private val xLabel: String,
        private val yInit: Int,
        private val yEnd: Int,
        private val xMajorGridIncrement: Int,
        private val xMinorGridIncrement: Int,
        private val yMajorGridIncrement: Int,
        private val yMinorGridIncrement: Int,
        private val yLabel: String,
        private val minHeartRateLabel: String,
        private val meanHeartRateLabel: String,
        private val maxHeartRateLabel: String,
        private val signalsCommand: String,
        private val xPositionCM: Float? = null,
        private val yPositionCM: Float? = null,
        private val width: Float? = null,
        private val height: Float? = null,
        private val xPositionMM: Float? = null,
        private val yPositionMM: Float? = null,
        private val widthMM: Float? = null,
        private val heightMM: Float? = null,
        private val minHeartRateColor: String = "blue",
        private val meanHeartRateColor: String = "green",
        private val maxHeartRateColor: String = "red",
        private val majorGridColor: String = "gray",
        private val minorGridColor: String = "lightgray",
        private val lineColor: String = "black",
    )

    /**
     * Histogram with a Float bin step and Float grid increments, while the axis bounds stay Int;
     * bars default to black.
     */
    @Serializable
    class HistogramChart(
        private val title: String,
        private val xInit: Int,
        private val xEnd: Int,
        private val xLabel: String,
        private val yInit: Int,
        private val yEnd: Int,
        private val step: Float,
        private val xMajorGridIncrement: Float,
        private val xMinorGridIncrement: Float,
        private val yMajorGridIncrement: Float,
        private val yMinorGridIncrement: Float,
        private val signalsCommand: String,
        private val xPositionCM: Float? = null,
        private val yPositionCM: Float? = null,
        private val width: Float? = null,
        private val height: Float? = null,
        private val xPositionMM: Float? = null,
        private val yPositionMM: Float? = null,
        private val widthMM: Float? = null,
        private val heightMM: Float? = null,
        private val majorGridColor: String = "gray",
        private val minorGridColor: String = "lightgray",
        private val barColor: String = "black",
    )
}
