package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface TransAnestheticProtocol {
        /**
         * "V1" is the type discriminator in serialized data, so renaming the class is harmless but
         * changing that string breaks decoding. Null defaults let absent fields decode.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val anesthesiaStart: PdfBuilderDisplayField? = null,
            val anesthesiaEnd: PdfBuilderDisplayField? = null,
            val ventilation: PdfBuilderDisplayField? = null,
            val preOpMpa: PdfBuilderDisplayField? = null,
            val preOpInduction: PdfBuilderDisplayField? = null,
            val preOpRegionalBlock: PdfBuilderDisplayField? = null
        ) : TransAnestheticProtocol
    }
}
