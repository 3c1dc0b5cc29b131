/*
 * Serializable drug record with per-language names and variants that points to nested
 * Classification entries only through classificationIds.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class Drug(
    val id: Int,
    val namePT: String,
    val variantsPT: String,
    val nameEN: String,
    val variantsEN: String,
    val nameES: String,
    val variantsES: String,
    val isActive: Boolean,
    val classificationIds: List<Int>,
    val suggestedDosageUnit: DrugDosageUnit,
) {
    /**
     * Classification labels keep one string per language; a Drug holds their ids, not the objects.
     */
    @Serializable
    data class Classification(
        val id: Int,
        val pt: String,
        val en: String,
        val es: String,
    )
}
