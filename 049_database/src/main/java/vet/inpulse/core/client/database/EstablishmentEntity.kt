/*
 * Holds one establishment row: name, address, registration and contact text, plus the same sync
 * fields as the ECG report row.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class EstablishmentEntity(
    val id: Uuid,
    val name: String,
    val address: String?,
    val legalName: String?,
    val orgId: Uuid?,

    val lastModified: Long,
    val deleted: Boolean,
    val logoUrl: String?,

    val serverLastSyncTime: Long,
    val syncError: String?,
    val registrationType: String?,
    val registrationValue: String?,
    val phoneNumbers: String?,
    val extraData: String?
) {
    /**
     * The row has only two Uuid fields, id and orgId, so it needs just these two String-backed
     * adapters.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
    )
}
