package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface HrvPage : LatexPdfPage {


    @Serializable
    sealed interface Parameters {


        @Serializable
        sealed interface NonLinear {

            /**
             * The explicit serial name fixes the polymorphic type tag, so renaming or moving this
             * class leaves encoded data readable.
             */
            @Serializable
            @SerialName("Parameters.NonLinear.V1")
            data class V1(
                val nonLinearLabel: String,
                val apEn: DisplayField? = null,
                val cvi: DisplayField? = null,
                val csi: DisplayField? = null,
                val alpha1Dfa: DisplayField? = null,
                val alpha2Dfa: DisplayField? = null,
            ) : NonLinear
        }
    }

}
