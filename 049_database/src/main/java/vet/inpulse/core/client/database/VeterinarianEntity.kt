/*
 * Immutable row model for a veterinarian record: nullable fields may be absent, and lastModified,
 * deleted, serverLastSyncTime and syncError hold local edit and sync state.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class VeterinarianEntity (
    val id: Uuid,
    val name: String,
    val email: String?,
    val orgId: Uuid?,
    val lastModified: Long,
    val deleted: Boolean,
    val signatureUrl: String?,
    val serverLastSyncTime: Long,
    val syncError: String?,
    val registrationType: String?,
    val registrationValue: String?,
    val phoneNumbers: String?,
    val extraData: String?,
    val userId: Uuid?,
) {
    /**
     * Groups the three column adapters that convert the Uuid fields id, orgId and userId to and
     * from String, so those identifiers are stored as text.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val userIdAdapter: ColumnAdapter<Uuid, String>,
    )
}
