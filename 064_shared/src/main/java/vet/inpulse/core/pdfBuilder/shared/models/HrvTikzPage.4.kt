package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization includes the body properties below in the serialized form as well as the
 * constructor parameters, because each one has a backing field.
 */
@Serializable
data class HrvTikzPage(
    private val title: String,
    private val width: Float,
    private val height: Float,
    private val xPositionCM: Float,
    private val yPositionCM: Float
) : LatexPdfPage {
    /**
     * These four values are copied once at construction and never change after that, because every
     * field is a val. They are not part of equals, hashCode or copy, since those only use
     * constructor parameters. Copy always rebuilds them from the constructor values.
     */
    val widthMM: Float = this.width
    val heightMM: Float = this.height
    val xPositionMM: Float = this.xPositionCM
    val yPositionMM: Float = this.yPositionCM

    // Chart settings for the HRV page; the MM values default to the CM values when not given.
    @Serializable
    data class HRVChart(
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
        val xPositionMM: Float? = xPositionCM,
        val yPositionMM: Float? = yPositionCM,
        val widthMM: Float? = width,
        val heightMM: Float? = height,
        private val minHeartRateColor: String = "008345",
        private val meanHeartRateColor: String = "FFC300",
        private val maxHeartRateColor: String = "6C63FF",
        private val majorGridColor: String = "B0B0B0",
        private val minorGridColor: String = "D0D0D0",
        private val lineColor: String = "A10043"
    )
}
