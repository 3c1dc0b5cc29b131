package vet.inpulse.signalstore

/** Load a [CapnoV1Uncompressed] row synchronously. Null if it doesn't exist. */
internal fun SignalStore.fetchCapnoUncompressed(id: String): CapnoV1Uncompressed? =
    db.queryQueries.loadCapnoWaveformUncompressed(id).executeAsOneOrNull()
