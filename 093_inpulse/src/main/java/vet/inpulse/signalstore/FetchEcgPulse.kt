package vet.inpulse.signalstore

/** Load a V1 [EcgPulseV1] row synchronously. Null if it doesn't exist. */
internal fun SignalStore.fetchEcgPulse(id: String): EcgPulseV1? =
    db.queryQueries.loadEcgPulse(id).executeAsOneOrNull()
