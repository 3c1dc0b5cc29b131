/*
 * Serializable sort order, holding a property name and whether ordering is ascending.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ApiSort(
    val property: String,
    val ascending: Boolean,
)
