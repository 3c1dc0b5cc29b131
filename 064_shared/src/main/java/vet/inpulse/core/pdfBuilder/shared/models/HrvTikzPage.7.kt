package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

// HRV page drawn with TikZ, with its nested histogram and Lorenz chart models.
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
     * Histogram model. The millimeter fields default to the centimeter values passed in, with no
     * unit conversion, so a caller that sets only CM gets the same numbers in the MM fields. All
     * placement fields may be null. Colors default to six-digit hex strings without a leading
     * hash.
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
        /**
         * Coordinates in the millimeter units.
         */
        private val xPositionMM: Float? = xPositionCM,
        private val yPositionMM: Float? = yPositionCM,
        private val widthMM: Float? = width,
        private val heightMM: Float? = height,
        // Color options
        private val majorGridColor: String = "B0B0B0",
        private val minorGridColor: String = "D0D0D0",
        private val barColor: String = "A10043"
    )

    /**
     * Lorenz model. A single axis range and a single size serve both axes, so the chart is square.
     * Unlike the histogram, every field here must be supplied, including the nullable placement
     * values and both colors.
     */
    @Serializable
    class LorenzChart(
        private val title: String,
        private val axisInit: Int,
        private val axisEnd: Int,
        private val axisMajorGridIncrement: Float,
        private val xLabel: String,
        private val yLabel: String,
        private val signalsCommand: String,
        private val xPositionCM: Float?,
        private val yPositionCM: Float?,
        private val size: Float?,
        /**
         * Coordinates in the millimeter units.
         */
        private val xPositionMM: Float?,
        private val yPositionMM: Float?,
        private val sizeMM: Float?,
        // Color options
        private val majorGridColor: String,
        private val pointColor: String,
    )
}
