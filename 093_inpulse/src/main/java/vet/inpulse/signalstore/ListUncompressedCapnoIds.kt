package vet.inpulse.signalstore

/**
 * Lists the id of every capno row currently in the staging table.
 */
internal suspend fun SignalStore.listUncompressedCapnoIds(): List<String> =
    db.queryQueries.listAllCapnoUncompressed().executeAsList()
