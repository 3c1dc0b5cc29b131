package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface HrvPage : LatexPdfPage {

    @Serializable
    sealed interface Parameters {

        @Serializable
        sealed interface Temporal {
            /**
             * The SerialName string is the stored type tag, so changing it breaks decoding;
             * omitted metrics decode as null.
             */
            @Serializable
            @SerialName("Parameters.Temporal.V1")
            data class V1(
                val temporalLabel: String,
                val sdnn: DisplayField? = null,
                val mean: DisplayField? = null,
                val rmssd: DisplayField? = null,
            ) : Temporal
        }

    }
}
