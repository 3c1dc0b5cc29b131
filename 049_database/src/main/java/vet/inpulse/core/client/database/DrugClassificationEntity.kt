/*
 * Holds a drug classification row with optional per-language names; its Adapter stores the Int id
 * as Long.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter

data class DrugClassificationEntity(
    val id: Int,
    val pt: String?,
    val en: String?,
    val es: String?,
) {
    class Adapter(
        val idAdapter: ColumnAdapter<Int, Long>,
    )
}
