/*
 * Row shape for an SpO2 record, with timestamps and SpO2 values kept as byte blobs, each described
 * by its own Storage value.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

data class Spo2V1(
    val id: String,
    val record_id: String,
    val meta: String?,
    val timestamp_storage: Storage,
    val timestamp: ByteArray,
    val spo2_storage: Storage,
    val spo2: ByteArray,
) {
    /**
     * Supplies one Storage-to-String column adapter for each Storage column.
     */
    class Adapter(
        val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
        val spo2_storageAdapter: ColumnAdapter<Storage, String>,
    )
}
