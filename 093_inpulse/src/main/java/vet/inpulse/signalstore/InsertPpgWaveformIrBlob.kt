package vet.inpulse.signalstore

/**
 * Store IR values of PPG waveform chunk as a blob.
 *
 * @return Stored blob.
 * @param storage Storage option for data blobs.
 * @param ir Float data from PPG chunk IR values.
 */
fun insertPpgWaveformIrBlob(storage: Storage, ir: FloatArray): ByteArray {
    // This stores only the blob, and the caller keeps the returned bytes.
    return storage.storeFloatArray(ir)
}
