package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Análise de eixo elétrico (ECG).
 */
@Serializable
sealed interface EcgComplexAxisAnalysis {
    /**
     * The "V1" tag is written into serialized data; keep it when renaming so stored analyses still
     * decode.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val method: EcgComplexAxisMethod,
        /** Ângulo do eixo P. */
        val pAxis: Float,
        /** Ângulo do eixo QRS. */
        val qrsAxis: Float,
    ) : EcgComplexAxisAnalysis
}
