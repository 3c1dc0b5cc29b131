package vet.inpulse.signalstore

/**
 * Retrieves an uncompressed entry for the specified `id`.
 *
 * @param id The unique identifier of the entry to be loaded.
 * @return The loaded uncompressed entry ([TempV1Uncompressed]) or `null` if not found.
 */
internal fun SignalStore.loadUncompressedLoaded(id: String): TempV1Uncompressed? {
    // Same single-row rule as the compressed lookup: several matches throw, none gives null.
    return db.queryQueries.loadTempWaveformUncompressed(id).executeAsOneOrNull()
}
