/*
 * Holds one serializable breed record with names in three languages, and derives its variant list
 * and combined name set.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class Breed(
    val id: Int,
    val speciesId: Int,
    val pt: String,
    val en: String,
    val es: String,
    val rawVariants: String,
    val active: Boolean,
) {

    /**
     * Splitting "a+b" on "+" gives [a, b].
     */
    val variants: List<String> = rawVariants.split("+")

    /**
     * A set, so a name shared by two languages or variants appears once.
     */
    val allNames: Set<String> = mutableSetOf(en, pt, es).apply {
        addAll(variants)
    }

}
