/*
 * Holds one breed row with a name per language; its Adapter converts the two Int id columns to
 * stored Long values.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter

data class BreedEntity(
    val id: Int,
    val speciesId: Int,
    val pt: String,
    val en: String,
    val es: String,
    val rawVariants: String,
    val active: Boolean,
) {
    class Adapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val speciesIdAdapter: ColumnAdapter<Int, Long>,
    )
}
