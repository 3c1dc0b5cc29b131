package vet.inpulse.signalstore

/**
 * Hands the lead-off integer list to the given Storage and returns its bytes.
 */
internal suspend fun compressLeadOff(
    storage: Storage,
    uncompressed: List<Int>
): ByteArray {
    val compressed = storage.storeIntList(
        data = uncompressed
    )

    return compressed
}
