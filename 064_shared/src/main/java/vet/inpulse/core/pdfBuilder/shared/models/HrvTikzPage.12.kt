package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

// HRV page placement and size, with the nested sympathetic/parasympathetic pie chart model.
@Serializable
data class HrvTikzPage(
    @Deprecated("This is not used anymore")
    val title: String,
    val width: Float = 21.0f,
    val height: Float = 14.8f,
    val xPositionCM: Float = 0.0f,
    val yPositionCM: Float = 0.0f,
    @Deprecated("use xPositionCM and yPositionCM")
    val widthMM: Float = xPositionCM,
    @Deprecated("use width and height")
    val heightMM: Float = yPositionCM,
    @Deprecated("use xPositionCM and yPositionCM")
    val xPositionMM: Float = width,
    @Deprecated("use width and height")
    val yPositionMM: Float = height,
) : LatexPdfPage {
    /**
     * Each deprecated MM field defaults to its CM, width, height or radius counterpart, so a
     * caller who sets only the new fields still fills the old ones. Kotlin defaults may only read
     * parameters declared earlier, so the new fields must stay above the deprecated ones.
     * Placement and size are nullable and default to null when unset. Colors default to six-digit
     * hex strings with no leading "#".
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
