/*
 * Row holding a pulse's bytes, record id, optional meta and storage value.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

data class EcgPulseV1(
    val id: String,
    val record_id: String,
    val meta: String?,
    val storage: Storage,
    val data_: ByteArray,
) {
    class Adapter(
        val storageAdapter: ColumnAdapter<Storage, String>,
    )
}
