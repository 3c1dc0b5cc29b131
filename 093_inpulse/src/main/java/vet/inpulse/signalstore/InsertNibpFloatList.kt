package vet.inpulse.signalstore

/**
 * Store float data of single NIBP deflation in [rawData] as a blob.
 *
 * @return Stored blob.
 * @param storage Storage option for data blobs.
 * @param rawData Float data from NIBP deflation data.
 */
fun insertNibpFloatList(storage: Storage, rawData: List<Float>): ByteArray {
    // The returned blob is not written to the database here and has to be passed on by the caller.
    return storage.storeFloatList(rawData)
}
