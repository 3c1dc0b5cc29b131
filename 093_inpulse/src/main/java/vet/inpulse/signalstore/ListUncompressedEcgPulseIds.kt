package vet.inpulse.signalstore

/** Returns every uncompressed ECG/Pulse row's id. */
internal suspend fun SignalStore.listUncompressedEcgPulseIds(): List<String> =
    db.queryQueries.listAllEcgPulseUncompressed().executeAsList()
