/*
 * Pairs a filter definition with an active flag and an auto flag, serialized together.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.FilterDefinition

/**
 * Serializing this class also needs a serializer for F; isAuto is false when omitted.
 */
@Serializable data class EcgAnalysisFilterDefinition<F: FilterDefinition>(
    val filter: F,
    val isActive: Boolean,
    val isAuto: Boolean = false
)
