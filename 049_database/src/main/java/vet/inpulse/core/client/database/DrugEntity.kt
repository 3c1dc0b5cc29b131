/*
 * Holds one drug row: nullable per-language name and variant text, an active flag, classification
 * ids and a required dosage unit.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter

data class DrugEntity(
    val id: Int,
    val pt: String?,
    val variantsPt: String?,
    val en: String?,
    val variantsEn: String?,
    val es: String?,
    val variantsEs: String?,
    val active: Boolean,
    val classification: List<Int>,
    val suggestedDosageUnit: String,
) {
    /**
     * Supplies the converters for columns whose Kotlin types SQLDelight can't store as-is: the Int
     * id as Long, and the classification list as String.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val classificationAdapter: ColumnAdapter<List<Int>, String>,
    )
}
