/*
 * Holds a drug combination with an optional name; its Adapter packs the List<Int> of drug ids into
 * one String column.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter

data class DrugCombinationEntity(
    val id: Int,
    val drugIds: List<Int>,
    val name: String?,
) {
    class Adapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val drugIdsAdapter: ColumnAdapter<List<Int>, String>,
    )
}
