package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

@Serializable
sealed interface AnestheticReportPage {

    /**
     * Empty companion lets extensions be called on the type name.
     */
    companion object

    @Serializable
    sealed interface PreAnestheticEvaluation {

        companion object

        /**
         * Serialized with discriminator "V1", so renaming or moving this class keeps stored data
         * readable; a changed layout needs another name.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val rows: List<List<PdfBuilderDisplayField>>,
            val drugs: PdfBuilderDisplayField? = null,
            val exams: PdfBuilderDisplayField? = null,
        ) : PreAnestheticEvaluation
    }

    @Serializable
    sealed interface TransAnestheticProtocol {

        companion object
    }
}
