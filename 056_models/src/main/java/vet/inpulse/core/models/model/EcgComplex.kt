package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One (averaged or selected) ECG complex of a lead, with its samples, markers and measured
 * parameters.
 */
@Serializable
sealed interface EcgComplex {
    /**
     * No field has a default, so stored JSON must carry every one of them.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val lead: EcgLead,
        val data: List<Float>,
        val markers: List<EcgComplexMarker>,
        val parameters: List<EcgComplexParameter>,
    ) : EcgComplex
}
