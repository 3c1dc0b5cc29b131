/*
 * Describes font icons for a Typst report, with enums of glyph code points for two icon fonts and
 * a serializable V1 record that places one glyph by font, position, size, anchor, color and
 * rotation.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

sealed interface ReportFontIconTypst {

    enum class MaterialIconUnicode(val unicode: String) {
        CO2("\ue7b0"),
    }

    enum class FontAwesomeIconUnicode(val unicode: String) {
        ArrowLeft("\uf060"),
        ArrowRight("\uf061"),
        Droplet("\uf043"),
        EyeDropper("\uf1fb"),
        Lungs("\uf604"),
        Scissors("\uf0c4"),
        TemperatureHalf("\uf2c9"),
        Thumbtack("\uf08d"),
        XMark("\uf00d"),
    }

    enum class FontName {
        FontAwesome, MaterialOutlined,
    }

    /**
     * Serialized under the name V1, and rotation may be absent when decoded, in which case it
     * becomes 0.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val fontName: FontName,
        val unicode: String,
        val x: Float,
        val y: Float,
        val size: Int,
        val anchor: String,
        val color: String,
        val rotation: Float = 0f,
    ) : ReportFontIconTypst
}
