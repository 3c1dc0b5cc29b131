/*
 * Pairs SpO2 timestamp and value byte blobs, each with its own Storage.
 */
package vet.inpulse.signalstore

public data class CompressedSpo2(
    val timestampStorage: Storage,
    val timestampBlob: ByteArray,
    val valueStorage: Storage,
    val valueBlob: ByteArray,
)
