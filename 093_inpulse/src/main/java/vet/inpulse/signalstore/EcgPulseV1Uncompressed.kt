/*
 * Pulse row with a record id, optional meta and bytes, but no storage.
 */
package vet.inpulse.signalstore

data class EcgPulseV1Uncompressed(
    val id: String,
    val record_id: String,
    val meta: String?,
    val data_: ByteArray,
) {
}
