package vet.inpulse.signalstore

/** Atomically commits a compressed ECG+Pulse row + deletes its uncompressed sibling. */
internal suspend fun SignalStore.saveCompressedEcgPulse(
    compressed: EcgPulseV1,
    uncompressed: EcgPulseV1Uncompressed,
) {
    // Insert and delete commit together, so a failure leaves the uncompressed row in place.
    db.queryQueries.transaction {
        db.queryQueries.insertEcgPulseWaveform(compressed)
        db.queryQueries.deleteEcgPulseUncompressed(uncompressed.id)
    }
}
