/*
 * Describes one item by its id, timing, channel count and total samples, without holding the
 * sample data.
 */
package vet.inpulse.signalstore.data

data class EcgItem(
    val id: String,
    val timestamp: Long,
    val samplingRate: Float,
    val channels: Int,
    val totalSamples: Int,
)
