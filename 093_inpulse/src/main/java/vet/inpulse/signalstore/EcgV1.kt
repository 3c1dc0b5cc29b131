/*
 * Row pairing a record id and meta with timestamp, sampling rate and channels.
 */
package vet.inpulse.signalstore

data class EcgV1(
    val id: String,
    val record_id: String,
    val meta: String?,
    val timestamp: Long,
    val sampling_rate: Double,
    val channels: Long,
)
