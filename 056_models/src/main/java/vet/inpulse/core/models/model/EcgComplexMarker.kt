/*
 * Serializable pair of a marker type and its integer index.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class EcgComplexMarker(
    val type: EcgComplexMarkerType,
    /** Índice do marcador. */
    val index: Int,
)
