/*
 * Serializable record grouping drug ids under one combination id, with an optional name.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class DrugCombination(
    val id: Int,
    val drugIds: List<Int>,
    val name: String?
)
