package vet.inpulse.signalstore

/**
 * Capnography waveform in compressed form, one blob per channel.
 */
data class CompressedCapno(
    val timestampBlob: ByteArray,
    val ico2Blob: ByteArray,
    val etco2Blob: ByteArray,
    val respRateBlob: ByteArray,
)
