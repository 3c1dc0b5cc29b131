/*
 * Serializable record keyed by an integer id, holding three strings and an active flag.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class Species(
    val id: Int,
    val pt: String,
    val en: String,
    val es: String,
    val active: Boolean
)
