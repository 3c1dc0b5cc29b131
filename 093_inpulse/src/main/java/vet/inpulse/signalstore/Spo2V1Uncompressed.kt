/*
 * Row holding an SpO2 record's whole payload as one raw blob.
 */
package vet.inpulse.signalstore

data class Spo2V1Uncompressed(
    val id: String,
    val record_id: String,
    val meta: String?,
    val data_: ByteArray,
)
