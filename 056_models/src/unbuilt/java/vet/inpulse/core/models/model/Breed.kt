/*
 * Breed record with names in three languages; the variant list and the combined name set are
 * derived from the stored fields when the object is built.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class Breed(
    val id: Int,
    val speciesId: Int,
    val pt : String,
    val en : String,
    val es : String,
    val rawVariants: String,
    val active: Boolean
) {
    // rawVariants holds the alternative names joined by '+'
    val variants: List<String> = rawVariants.split("+")
    /**
     * A set collapses duplicates, so a variant equal to a translated name (en "Poodle" plus
     * variant "Poodle") appears only once.
     */
    val allNames: Set<String> = mutableSetOf(this.en, this.pt, this.es).apply {
        addAll(variants)
    }
}
