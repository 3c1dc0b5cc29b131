package vet.inpulse.signalstore

/** Load a [CapnoV1] V1 row synchronously. Null if it doesn't exist. */
internal fun SignalStore.fetchCapno(id: String): CapnoV1? =
    db.queryQueries.loadCapno(id).executeAsOneOrNull()
