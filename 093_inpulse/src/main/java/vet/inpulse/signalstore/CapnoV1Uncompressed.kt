/*
 * A record's row that keeps its whole payload in one data_ byte array.
 */
package vet.inpulse.signalstore

data class CapnoV1Uncompressed(
    val id: String,
    val record_id: String,

    val meta: String?,

    val data_: ByteArray,
)
