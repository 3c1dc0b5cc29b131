package vet.inpulse.signalstore

/**
 * Loads a single capno row from the staging table.
 */
internal suspend fun SignalStore.loadUncompressedCapno(id: String): CapnoV1Uncompressed =
    db.queryQueries.loadCapnoWaveformUncompressed(id).executeAsOne()
