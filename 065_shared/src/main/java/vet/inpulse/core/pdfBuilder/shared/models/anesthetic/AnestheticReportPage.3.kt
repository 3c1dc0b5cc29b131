package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

/**
 * Being sealed lets the serializer know every subtype at compile time.
 */
@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface ExamInfo {

        // Exam identification fields; only the label is required.
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val examRefCode: PdfBuilderDisplayField? = null,
            val examDate: PdfBuilderDisplayField? = null,
            val procedure: PdfBuilderDisplayField? = null,
            val surgeon: PdfBuilderDisplayField? = null,
            val auxiliaries: PdfBuilderDisplayField? = null,
        ) : ExamInfo

    }

}
