/*
 * Holds one species row: an Int id, three text columns and an active flag.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter

data class SpeciesEntity(
    val id: Int,
    val pt: String,
    val en: String,
    val es: String,
    val active: Boolean) {
    /**
     * idAdapter maps the database's Long id column to the Int id field.
     */
    class Adapter(val idAdapter: ColumnAdapter<Int, Long>)
}
