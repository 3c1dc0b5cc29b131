/*
 * Two serializable layouts of patient details, V1 and V2, each picked by its serial name when
 * encoded.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

/**
 * Being sealed, V1 and V2 are the only subtypes, and each one's SerialName marks which one was
 * encoded.
 */
@Serializable
sealed interface PatientInfoTypst {

    /**
     * Only patientLabel is required; other fields default to null and may be omitted.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val patientLabel: String,
        val name: PdfBuilderDisplayField? = null,
        val owner: PdfBuilderDisplayField? = null,
        val age: PdfBuilderDisplayField? = null,
        val weight: PdfBuilderDisplayField? = null,
        val sex: PdfBuilderDisplayField? = null,
        val species: PdfBuilderDisplayField? = null,
        val breed: PdfBuilderDisplayField? = null
    ) : PatientInfoTypst

    @Serializable
    @SerialName("V2")
    data class V2(
        val patient: PdfBuilderDisplayField? = null,
        val owner: PdfBuilderDisplayField? = null
    ) : PatientInfoTypst
}
