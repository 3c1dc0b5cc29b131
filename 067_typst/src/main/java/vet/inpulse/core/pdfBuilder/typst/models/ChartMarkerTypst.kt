/*
 * Describes chart markers as a closed set of serializable shape variants, each sharing a color
 * string and adding its own dimensions. kotlinx.serialization encodes them polymorphically,
 * tagging each object with its SerialName as the discriminator.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, only the variants declared here can be encoded or decoded, and
 * an unknown discriminator makes decoding fail.
 */
@Serializable
sealed interface ChartMarkerTypst {
    val color: String

    @Serializable
    @SerialName("Circle")
    data class Circle(
        override val color: String,
        val radius: Float,
    ) : ChartMarkerTypst

    /**
     * When decoding, an absent fillTransparency or strokeThickness falls back to 0.5.
     */
    @Serializable
    @SerialName("Square")
    data class Square(
        override val color: String,
        val size: Float,
        val fillTransparency: Float = 0.5f,
        val strokeThickness: Float = 0.5f,
    ) : ChartMarkerTypst

    @Serializable
    @SerialName("TriangleUp")
    data class TriangleUp(
        override val color: String,
        val size: Float,
    ) : ChartMarkerTypst

    @Serializable
    @SerialName("TriangleDown")
    data class TriangleDown(
        override val color: String,
        val size: Float,
    ) : ChartMarkerTypst

    @Serializable
    @SerialName("Cross")
    data class Cross(
        override val color: String,
        val size: Float,
        val thickness: Float = 1.0f,
    ) : ChartMarkerTypst

    @Serializable
    @SerialName("Bar")
    data class Bar(
        override val color: String,
        val width: Float,
        val height: Float,
    ) : ChartMarkerTypst

    /**
     * Unlike the other variants, size here is an Int, and the glyph comes from fontName together
     * with the unicode string.
     */
    @Serializable
    @SerialName("FontIcon")
    data class FontIcon(
        val fontName: ReportFontIconTypst.FontName,
        val unicode: String,
        override val color: String,
        val size: Int,
    ) : ChartMarkerTypst
}
