/*
 * Models one ECG report parameter as a string value plus variant-specific identification; the V1
 * variants are told apart in serialized form by their serial names.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EcgReportParameter {
    val value: String

    /**
     * Variants implement this as a data-class copy that replaces only value and leaves the
     * original unchanged; the result is typed as the base interface.
     */
    fun withValue(newValue: String): EcgReportParameter

    sealed interface V1 : EcgReportParameter {
        @Serializable
        @SerialName("complex")
        data class Complex(
            val parameterType: EcgComplexParameterType,
            override val value: String,
            val lead: EcgLead?,
        ) : V1 {
            override fun withValue(newValue: String): EcgReportParameter = copy(value = newValue)
        }

        @Serializable
        @SerialName("other")
        data class Other(
            val parameterType: OtherEcgReportParameterType,
            override val value: String,
            val lead: EcgLead?,
        ) : V1 {
            override fun withValue(newValue: String): EcgReportParameter = copy(value = newValue)
        }

        @Serializable
        @SerialName("custom")
        data class Custom(
            val name: String,
            override val value: String,
        ) : V1 {
            override fun withValue(newValue: String): EcgReportParameter = copy(value = newValue)
        }
    }
}
