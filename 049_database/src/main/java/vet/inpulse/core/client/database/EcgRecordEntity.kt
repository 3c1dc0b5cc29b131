/*
 * Holds one ECG record row keyed by Uuid, with optional drugs, comments, requestor and extra data.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class EcgRecordEntity(
    val id: Uuid,
    val drugs: String?,
    val comments: String?,
    val requestorId: Uuid?,
    val extraData: String?,
) {
    /**
     * Converts the id and requestor Uuid columns to and from String storage.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val requestorIdAdapter: ColumnAdapter<Uuid, String>,
    )
}
