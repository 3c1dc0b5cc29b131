package vet.inpulse.signalstore

/** Load an [EcgPulseV1Uncompressed] row synchronously. Null if it doesn't exist. */
internal fun SignalStore.fetchEcgPulseUncompressed(id: String): EcgPulseV1Uncompressed? =
    db.queryQueries.loadEcgPulseUncompressed(id).executeAsOneOrNull()
