/*
 * Describes one page of a heart-rate-variability report as serializable data, for a LaTeX/TikZ
 * PDF. The page holds a parameters table plus Lorenz, pie, heart-rate and histogram charts, each a
 * nested type with titles, axis ranges, grid steps, a signals command string, placement and
 * colours. The page is passed on as a LatexPdfPage and serialized with kotlinx.serialization, so
 * any field with a default may be left out of the input. Placement is held twice, in legacy fields
 * and in millimetre fields, so input that sets only the legacy names still fills the millimetre
 * ones.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.toString

/**
 * With no sizes given, widthMM and heightMM come out as 180 and 265 and both positions as 0.
 * Giving only width = 150 makes widthMM 150 too, while an explicit widthMM takes precedence over
 * width. The footnote defaults to an empty string.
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
) : LatexPdfPage {

    /**
     * The x and y axes run from the Init to the End values, with major and minor grid lines at the
     * given increments. signalsCommand is carried as raw text for the TikZ output. Colours are six
     * hex digits without a leading '#', as the defaults show. Unlike the page, placement has no
     * numeric default: if neither name is given, the millimetre fields stay null.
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

    /**
     * Laid out like the heart-rate chart, but the grid increments are Float and a separate step
     * value is added. The grid colours match the other charts' defaults, and the bar colour
     * matches the heart-rate line colour.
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

    /**
     * A single axis range, grid increment and size serve both axes, so the plot is drawn square.
     * sizeMM copies size and stays null when neither is given.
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

    /**
     * Each metric arrives as a ready-formatted string next to its own label string, and nothing is
     * computed here. Every property is private, so Kotlin code outside this class cannot read them
     * back.
     */
    @Serializable
    data class ParametersSection(
        private val title: String,
        private val temporalLabel: String,
        private val nonLinearLabel: String,
        private val sdnn: String,
        private val rmssd: String,
        private val mean: String,
        private val apEn: String,
        private val cvi: String,
        private val csi: String,
        private val alpha1Dfa: String,
        private val alpha2Dfa: String,
        private val sdnnLabel: String,
        private val rmssdLabel: String,
        private val meanLabel: String,
        private val apEnLabel: String,
        private val cviLabel: String,
        private val csiLabel: String,
        private val alpha1DfaLabel: String,
        private val alpha2DfaLabel: String,
    )
    /**
     * Only the sympathetic share is stored as a number; the parasympathetic side has just a label
     * and colours. Here the millimetre fields are the deprecated ones and default to the
     * unsuffixed fields. For example, chartRadius = 20 with no chartRadiusMM gives chartRadiusMM
     * 20.
     */
    @Serializable
    data class PieChart(
        val title: String,
        val sympatheticPercentage: Float,
        val sympatheticLabel: String,
        val parasympatheticLabel: String,
        val xPositionCM: Float? = null,
        val yPositionCM: Float? = null,
        val width: Float? = null,
        val height: Float? = null,
        val chartRadius: Float? = null,
        @Deprecated("use xPositionCM and yPositionCM instead", replaceWith = ReplaceWith("xPositionCM"))
        val xPositionMM: Float? = xPositionCM,
        @Deprecated("use xPositionCM and yPositionCM instead", replaceWith = ReplaceWith("yPositionCM"))
        val yPositionMM: Float? = yPositionCM,
        @Deprecated("use width and height instead", replaceWith = ReplaceWith("width"))
        val widthMM: Float? = width,
        @Deprecated("use width and height instead", replaceWith = ReplaceWith("height"))
        val heightMM: Float? = height,
        @Deprecated("use chartRadius instead", replaceWith = ReplaceWith("chartRadius"))
        val chartRadiusMM: Float? = chartRadius,
        val sympatheticColor: String = "A10043",
        val sympatheticTextColor: String = "FFFFFF",
        val parasympatheticColor: String = "002636",
        val parasympatheticTextColor: String = "FFFFFF",
    )
}
