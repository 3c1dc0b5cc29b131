/*
 * Pairs one ECG complex measurement kind with its numeric value.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class EcgComplexParameter(
    val type: EcgComplexParameterType,
    val value: Float
)
