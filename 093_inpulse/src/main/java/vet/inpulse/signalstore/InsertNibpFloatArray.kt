package vet.inpulse.signalstore

/**
 * Store float data of single NIBP deflation in [rawData] as a blob.
 *
 * @return Stored blob.
 * @param storage Storage option for data blobs.
 * @param rawData Float data from NIBP deflation data.
 */
fun insertNibpFloatArray(storage: Storage, rawData: FloatArray, offset: Int, length: Int): ByteArray {
    // Only the range from offset for length values is stored, not the whole array.
    return storage.storeFloatArray(rawData, offset, length)
}
