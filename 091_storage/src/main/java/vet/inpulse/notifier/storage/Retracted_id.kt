package vet.inpulse.notifier.storage

import app.cash.sqldelight.ColumnAdapter

/** Row of the `retracted_id` table: a retracted notification id and when it was retracted. */
data class Retracted_id(
    val id: UInt,
    val retracted_at: Long,
) {
    /**
     * Converts the UInt id to the Long column SQLite stores.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<UInt, Long>,
    )
}
