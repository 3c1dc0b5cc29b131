/*
 * Holds one drug infusion row, tied to an org and optionally to a record, with its amount, start
 * and optional end time, and sync bookkeeping fields.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class DrugInfusionEntity(
    val id: Uuid,
    val recordId: Uuid?,
    val orgId: Uuid,
    val amount: Float,
    val continuous: Boolean,
    val drugId: Int,
    val finalTime: Long?,
    val initialTime: Long,
    val timeUnit: Int?,
    val dosageUnit: String?,
    val deleted: Boolean,
    val lastModified: Long,
    val serverLastSyncTime: Long,
    val syncError: String?,
) {
    /**
     * Converts the Uuid columns to and from String, the amount from Float to Double, and the Int
     * drug and time-unit columns to Long; columns without an entry here are stored as their Kotlin
     * type.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val recordIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val amountAdapter: ColumnAdapter<Float, Double>,
        val drugIdAdapter: ColumnAdapter<Int, Long>,
        val timeUnitAdapter: ColumnAdapter<Int, Long>,
    )
}
