/*
 * Row shape for a temperature record: a timestamp blob plus two temperature blobs, with one
 * Storage value per blob group.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

data class TempV1(
    val id: String,
    val record_id: String,
    val meta: String?,
    val timestamp_storage: Storage,
    val timestamp: ByteArray,
    val temp_storage: Storage,
    val temp1: ByteArray?,
    val temp2: ByteArray?,
) {
    class Adapter(
        val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
        val temp_storageAdapter: ColumnAdapter<Storage, String>,
    )
}
