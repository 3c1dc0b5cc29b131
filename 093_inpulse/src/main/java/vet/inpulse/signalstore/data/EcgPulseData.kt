/*
 * Pairs a LongArray of timestamps with optional metadata; the generated equals compares that array
 * by reference.
 */
package vet.inpulse.signalstore.data

data class EcgPulseData(
    val id: String,
    val recordId: String,
    val timestamps: LongArray,
    val metadata: EcgPulseMetadata?,
)
