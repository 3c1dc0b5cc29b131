/*
 * Carries one nullable Double total of ECG blob sizes.
 */
package vet.inpulse.signalstore

data class TotalEcgBlobSize(
    val sum: Double?,
)
