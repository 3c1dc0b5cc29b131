package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface HrvPage : LatexPdfPage {

    /**
     * Parametres HRV : libelle de section, valeurs temporelles et non-lineaires.
     */
    @Serializable
    sealed interface Parameters {
        /**
         * The serial name is the stored type tag, so changing it stops saved data from decoding as
         * V1.
         */
        @Serializable
        @SerialName("Parameters.V1")
        data class V1(
            val parametersLabel: String,
            val temporal: Temporal.V1,
            val nonLinear: NonLinear.V1,
        ) : Parameters
    }
}
