package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a single drawable label for a report.
 *
 * [maxWidth] optionally limits the text width; `null` means no limit.
 */
sealed interface ReportLabelTypst {

    /**
     * The serial name "V1" fixes this variant's type tag in serialized data, so renaming the class
     * keeps the format. Fields with defaults may be left out of the input.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val text: String,
        val x: Float,
        val y: Float,
        val fontSize: Int,
        val anchor: String,
        val color: String,
        val rotation: Float = 0f,
        val rotationOrigin: Float? = null,
        val maxWidth: Float? = null,
        val style: String = "normal",
        val weight: String = "regular",
        val alignment: String = "left",
    ) : ReportLabelTypst
}
