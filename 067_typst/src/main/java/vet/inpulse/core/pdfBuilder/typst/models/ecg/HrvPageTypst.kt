/*
 * Describes, as serializable data, everything the HRV page template draws: one page object made of
 * five sections, each holding its labels, colours and positions already worked out. Each type is a
 * sealed interface with a single V1 class tagged "V1". A value encoded as the sealed type carries
 * that tag, while the page's fields are typed as the concrete V1 classes, so kotlinx.serialization
 * writes them without one. Nothing here computes; the producer must supply finished geometry and
 * text.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.GridLine
import vet.inpulse.core.pdfBuilder.typst.models.Point
import vet.inpulse.core.pdfBuilder.typst.models.ReportDisplayFieldTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

/**
 * The HRV page as the template reads it, laid out in millimetres inside [V1.border]: the
 * parameters block, the Lorenz plot, the sympathetic/parasympathetic pie chart, the heart rate
 * over time chart and the heart rate histogram.
 */
@Serializable
sealed interface HrvPageTypst {

    /**
     * All nine fields are required, so a page can't be built without every chart; only the single
     * values inside Parameters.V1 may be absent.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val pageTitle: ReportLabelTypst.V1,
        val footnote: String,
        val inpulseLogoFile: String,
        val parameters: Parameters.V1,
        val lorenzChart: LorenzChart.V1,
        val pieChart: PieChart.V1,
        val hrvChart: HrvChart.V1,
        val histogramChart: HistogramChart.V1,
        val border: Border.V1,
    ) : HrvPageTypst

    /**
     * The three labels are required; each of the eight values defaults to null, so decoding also
     * accepts input where that value is missing.
     */
    @Serializable
    sealed interface Parameters {
        /** A parameter that was not measured stays null and its slot is left empty. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val parametersLabel: ReportLabelTypst.V1,
            val temporalLabel: ReportLabelTypst.V1,
            val nonLinearLabel: ReportLabelTypst.V1,
            val sdnn: ReportDisplayFieldTypst.V1? = null,
            val mean: ReportDisplayFieldTypst.V1? = null,
            val rmssd: ReportDisplayFieldTypst.V1? = null,
            val apEn: ReportDisplayFieldTypst.V1? = null,
            val cvi: ReportDisplayFieldTypst.V1? = null,
            val csi: ReportDisplayFieldTypst.V1? = null,
            val alpha1Dfa: ReportDisplayFieldTypst.V1? = null,
            val alpha2Dfa: ReportDisplayFieldTypst.V1? = null,
        ) : Parameters
    }

    /**
     * n RR intervals give n − 1 pairs, e.g. 800, 820, 790 give (800, 820) and (820, 790), before
     * they are mapped to page coordinates.
     */
    @Serializable
    sealed interface LorenzChart {
        /** points are the RR(n) / RR(n+1) pairs already placed on the page. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val lorenzLabel: ReportLabelTypst.V1,
            val rrNLabel: ReportLabelTypst.V1,
            val rrNPlus1Label: ReportLabelTypst.V1,
            val gridLines: List<GridLine.V1>,
            val pointColor: String,
            val points: List<Coordinate>,
        ) : LorenzChart
    }

    /**
     * Fill and text colours are given separately for each side; with degrees = 30 the
     * parasympathetic side takes the remaining 70.
     */
    @Serializable
    sealed interface PieChart {
        /** degrees is the sympathetic share on a 0..100 scale. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val sympatheticVsParasympatheticLabel: ReportLabelTypst.V1,
            val sympatheticLabel: ReportLabelTypst.V1,
            val parasympatheticLabel: ReportLabelTypst.V1,
            val degrees: Float,
            val center: Coordinate,
            val radius: Float,
            val sympatheticColor: String,
            val parasympatheticColor: String,
            val sympatheticTextColor: String,
            val parasympatheticTextColor: String,
        ) : PieChart
    }

    /**
     * Unlike the Lorenz plot, its points are Point.V1 values grouped per waveform, and every V1
     * carries all three heart rate markers.
     */
    @Serializable
    sealed interface HrvChart {
        /** points holds one list per recorded waveform. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val hrvLabel: ReportLabelTypst.V1,
            val heartRateLabel: ReportLabelTypst.V1,
            val timeLabel: ReportLabelTypst.V1,
            val xMajorGridLines: List<GridLine.V1>,
            val xMinorGridLines: List<GridLine.V1>,
            val lineColor: String,
            val points: List<List<Point.V1>>,
            val minHeartRate: HrvHorizontalMarker.V1,
            val meanHeartRate: HrvHorizontalMarker.V1,
            val maxHeartRate: HrvHorizontalMarker.V1,
        ) : HrvChart
    }

    /**
     * start and end share their y, the position of that heart rate; their x values set how far
     * across the plot the line reaches.
     */
    @Serializable
    sealed interface HrvHorizontalMarker {
        /** A labelled line across the plot at one heart rate. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val label: ReportLabelTypst.V1,
            val color: String,
            val start: Coordinate,
            val end: Coordinate,
        ) : HrvHorizontalMarker
    }

    /**
     * Grid lines run only along x, in two lists, xMajorGridLines and minXGridLines; there is no y
     * grid here.
     */
    @Serializable
    sealed interface HistogramChart {
        /**
         * barFillColor applies to every bar; bars carry no colour of their own.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val histogramLabel: ReportLabelTypst.V1,
            val bpmLabel: ReportLabelTypst.V1,
            val xMajorGridLines: List<GridLine.V1>,
            val minXGridLines: List<GridLine.V1>,
            val barFillColor: String,
            val bars: List<HistogramBar.V1>,
        ) : HistogramChart
    }

    /**
     * A bar from (10, 50) to (14, 80) is 4 wide and 30 tall; this type doesn't fix which corner
     * comes first.
     */
    @Serializable
    sealed interface HistogramBar {
        /** Opposite corners of one bar. */
        @Serializable
        @SerialName("V1")
        data class V1(
            val startCoordinate: Coordinate,
            val endCoordinate: Coordinate,
        ) : HistogramBar
    }
}
