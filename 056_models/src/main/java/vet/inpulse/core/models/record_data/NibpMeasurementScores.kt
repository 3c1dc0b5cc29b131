/*
 * Carries serializable measurement quality scores. Every field defaults to null, so keys missing
 * from the input decode as null rather than failing.
 */
package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable

@Serializable
data class NibpMeasurementScores(
    val linearityScore: Double? = null,
    val systolicOutOfBounds: Boolean? = null,
    val pulseScore: Double? = null,
    val crestFactorScore: Double? = null,
    val correlationScore: Double? = null,
    val overall: Double? = null,
)
