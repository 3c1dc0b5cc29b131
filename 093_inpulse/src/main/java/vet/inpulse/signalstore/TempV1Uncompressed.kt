/*
 * Temperature record whose whole payload sits in one raw blob.
 */
package vet.inpulse.signalstore

data class TempV1Uncompressed(
    val id: String,
    val record_id: String,
    val meta: String?,
    val data_: ByteArray,
)
