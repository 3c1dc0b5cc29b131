/*
 * Models patient details for a PDF report in two serializable shapes, V1 and V2, under one sealed
 * interface so kotlinx.serialization can tell them apart by a type tag.
 */
package vet.inpulse.core.pdfBuilder.shared.models.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

@Serializable
sealed interface ReportPatientInfo {
    /**
     * This name is the type tag written when encoding; changing it changes what decoders must
     * match.
     */
    @SerialName("V1")
    @Serializable
    data class V1(
        val patientLabel: String,
        val name: PdfBuilderDisplayField? = null,
        val owner: PdfBuilderDisplayField? = null,
        val age: PdfBuilderDisplayField? = null,
        val weight: PdfBuilderDisplayField? = null,
        val sex: PdfBuilderDisplayField? = null,
        val species: PdfBuilderDisplayField? = null,
        val breed: PdfBuilderDisplayField? = null,
    ) : ReportPatientInfo

    /**
     * Both fields default to null, so omitted keys decode without error.
     */
    @SerialName("V2")
    @Serializable
    data class V2(
        val patient: PdfBuilderDisplayField? = null,
        val owner: PdfBuilderDisplayField? = null,
    ) : ReportPatientInfo
}
