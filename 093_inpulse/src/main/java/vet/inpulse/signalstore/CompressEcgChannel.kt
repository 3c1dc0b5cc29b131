package vet.inpulse.signalstore

/**
 * Stores a channel's first numSamples floats, read contiguously from index zero, as bytes.
 */
internal suspend fun compressEcgChannel(
    storage: Storage,
    channel: FloatArray,
    numSamples: Int
): ByteArray = storage.storeFloatArray(
    data = channel,
    offset = 0,
    length = numSamples,
    stride = 1
)
