package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface PostOperative {

        /**
         * "V1" is the serialized type discriminator; changing it breaks decoding previously
         * encoded pages.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val comments: PdfBuilderDisplayField? = null
        ) : PostOperative
    }

}
