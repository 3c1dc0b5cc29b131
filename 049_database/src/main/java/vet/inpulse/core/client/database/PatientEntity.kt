/*
 * Holds one stored patient row, plus the SQLDelight column adapters that convert its Uuid, Int and
 * Float fields to String, Long and Double columns.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

/**
 * Only id, name, lastModified, deleted and serverLastSyncTime are required; every other field may
 * be null.
 */
data class PatientEntity(
    val id: Uuid,
    val name: String,
    val ownerName: String?,
    val gender: Int?,
    val speciesId: Int?,
    val breedId: Int?,
    val birthDate: Long?,
    val weight: Float?,
    val orgId: Uuid?,
    val lastModified: Long,
    val deleted: Boolean,
    val customSpecies: String?,
    val customBreed: String?,
    val ownerId: Uuid?,
    val serverLastSyncTime: Long,
    val syncError: String?,
    val extraData: String?,
) {
    /**
     * id, orgId and ownerId all map Uuid to String, but each takes its own adapter instance.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val genderAdapter: ColumnAdapter<Int, Long>,
        val speciesIdAdapter: ColumnAdapter<Int, Long>,
        val breedIdAdapter: ColumnAdapter<Int, Long>,
        val weightAdapter: ColumnAdapter<Float, Double>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val ownerIdAdapter: ColumnAdapter<Uuid, String>,
    )
}
