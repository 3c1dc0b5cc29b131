package vet.inpulse.signalstore

/** Loads a single uncompressed ECG/Pulse row, keyed by id. */
internal suspend fun SignalStore.loadUncompressedEcgPulse(id: String): EcgPulseV1Uncompressed =
    db.queryQueries.loadEcgPulseUncompressed(id).executeAsOne()
