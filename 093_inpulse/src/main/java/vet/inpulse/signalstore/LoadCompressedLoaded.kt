package vet.inpulse.signalstore

/**
 * Retrieves a compressed entry for the specified `id`.
 *
 * @param id The unique identifier of the entry to be loaded.
 * @return The loaded compressed entry ([TempV1]) or `null` if not found.
 */
internal fun SignalStore.loadCompressedLoaded(id: String): TempV1? {
    // At most one row may match the id; more than one makes executeAsOneOrNull throw rather than
    // pick one.
    return db.queryQueries.loadTemp(id).executeAsOneOrNull()
}
