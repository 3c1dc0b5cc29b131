package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.toString

/**
 * HRV page drawn with TikZ. The nested PieChart model holds one pie chart's labels,
 * colours, percentage and position or size values.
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
     * Each MM field defaults to its deprecated counterpart, so data that only sets xPositionCM,
     * width and the like still fills the MM fields with the same number, unconverted. An explicit
     * MM value wins over the deprecated one.
     */
    @Serializable
    data class PieChart(
        val title: String,
        val sympatheticPercentage: Float,
        val sympatheticLabel: String,
        val parasympatheticLabel: String,
        @Deprecated("Use xPositionMM instead", ReplaceWith("xPositionMM")) val xPositionCM: Float? = null,
        @Deprecated("Use yPositionMM instead", ReplaceWith("yPositionMM")) val yPositionCM: Float? = null,
        @Deprecated("Use widthMM instead", ReplaceWith("widthMM")) val width: Float? = null,
        @Deprecated("Use heightMM instead", ReplaceWith("heightMM")) val height: Float? = null,
        @Deprecated("Use chartRadiusMM instead", ReplaceWith("chartRadiusMM")) val chartRadius: Float? = null,
        val xPositionMM: Float? = xPositionCM,
        val yPositionMM: Float? = yPositionCM,
        val widthMM: Float? = width,
        val heightMM: Float? = height,
        val chartRadiusMM: Float? = chartRadius,
        val sympatheticColor: String = "A10043",
        val sympatheticTextColor: String = "FFFFFF",
        val parasympatheticColor: String = "002636",
        val parasympatheticTextColor: String = "FFFFFF",
    ) {
        /**
         * sympatheticPercentage is a fraction, not a percent: 0.42 gives "42.0" here and "58.0"
         * for the parasympathetic side, assuming toString(1) keeps one decimal place.
         */
        val sympatheticValue: String
            get() = (sympatheticPercentage * 100f).toString(1)
        /**
         * Always the complement of the sympathetic share, so the two values add up to 100 before
         * rounding.
         */
        val parasympatheticValue: String
            get() = ((1f - sympatheticPercentage) * 100f).toString(1)
    }
}
