package vet.inpulse.core.pdfBuilder.shared.models.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

/**
 * The professional who signs a report. The signature is a URL; the PDF builder downloads it and
 * hands the template a file of its own.
 */
@Serializable
sealed interface ReportLaudistInfo {

    /**
     * Every field defaults to null, so JSON that lacks a key still decodes. "V1" is the type tag
     * the JSON carries.
     */
    @SerialName("V1")
    @Serializable
    data class V1(
        val signatureUrl: String? = null,
        val name: String? = null,
        val registry: String? = null,
    ) : ReportLaudistInfo

    /**
     * V2 carries the name as a labelled field, so the page prints the label the caller chose.
     */
    @SerialName("V2")
    @Serializable
    data class V2(
        val signatureUrl: String? = null,
        val name: PdfBuilderDisplayField? = null,
        val registry: String? = null,
    ) : ReportLaudistInfo
}
