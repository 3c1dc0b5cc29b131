/*
 * Holds one stored row of multichannel byte-array data with its id, sequence and sample count,
 * plus an adapter that stores Storage as text.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

/**
 * Being a data class with ByteArray fields, its generated equals and hashCode compare those arrays
 * by reference, not by content.
 */
data class EcgDataV1(
    val ecg_id: String,
    val sequence: Long,
    val samples: Long,
    val storage: Storage,
    val d1: ByteArray?,
    val d2: ByteArray?,
    val v1: ByteArray?,
    val v2: ByteArray?,
    val v3: ByteArray?,
    val v4: ByteArray?,
    val v5: ByteArray?,
    val v6: ByteArray?,
    val lead_off: ByteArray?,
) {
    /**
     * Supplies the ColumnAdapter that converts the storage field between Storage and its String
     * column value.
     */
    class Adapter(
        val storageAdapter: ColumnAdapter<Storage, String>,
    )
}
