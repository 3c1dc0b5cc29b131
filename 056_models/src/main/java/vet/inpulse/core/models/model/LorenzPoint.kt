/*
 * Serializable point that pairs each RR interval with the one before it.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class LorenzPoint(
    val previousRR: Float,
    val currentRR: Float,
)
