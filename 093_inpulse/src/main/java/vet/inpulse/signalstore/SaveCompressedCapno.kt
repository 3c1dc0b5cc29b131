package vet.inpulse.signalstore

/**
 * Atomically swaps an uncompressed row for its compressed sibling: the
 * uncompressed source row is deleted in the same transaction as the
 * compressed insert.
 */
internal suspend fun SignalStore.saveCompressedCapno(compressed: CapnoV1, id: String) {
    // If the insert throws, the delete never runs and the staging row survives for retry.
    db.queryQueries.transaction {
        db.queryQueries.insertCapnoWaveform(compressed)
        db.queryQueries.deleteCapnoUncompressed(id)
    }
}
