/*
 * Holds one record_id's timestamp, etco2, ico2 and resp_rate series as byte arrays, each group
 * tagged with a Storage.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

data class CapnoV1(
    val id: String,
    val record_id: String,

    val meta: String?,

    val timestamp_storage: Storage,
    val timestamp: ByteArray,

    val values_storage: Storage,
    val etco2: ByteArray,
    val ico2: ByteArray,
    val resp_rate: ByteArray,
) {
    /**
     * Maps both Storage columns to and from String.
     */
    class Adapter(
        val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
        val values_storageAdapter: ColumnAdapter<Storage, String>,
    )
}
