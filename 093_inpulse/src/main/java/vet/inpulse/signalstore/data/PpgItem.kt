/*
 * Pairs a string id with a Float sampling rate and a Long timestamp.
 */
package vet.inpulse.signalstore.data

data class PpgItem(
    val id: String,
    val samplingRate: Float,
    val timestamp: Long,
)
