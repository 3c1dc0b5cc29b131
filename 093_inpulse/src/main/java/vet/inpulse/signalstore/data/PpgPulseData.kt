/*
 * Ties an id to a recordId, a timestamp array and optional metadata.
 */
package vet.inpulse.signalstore.data

data class PpgPulseData(
    val id: String,
    val recordId: String,
    val timestamps: LongArray,
    val metadata: PpgPulseMetadata?,
)
