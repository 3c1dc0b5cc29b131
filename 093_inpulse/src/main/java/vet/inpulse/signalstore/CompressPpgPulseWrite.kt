/*
 * Replaces an uncompressed PPG pulse row with its compressed form, inserting and deleting in one
 * transaction.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.compressPpgPulseWrite(
    compressed: PpgPulseV1,
    uncompressed: PpgPulseV1Uncompressed,
) {
    db.queryQueries.transaction {
        db.queryQueries.insertPpgPulseWaveform(compressed)
        db.queryQueries.deletePpgPulseUncompressed(uncompressed.id)
    }
}
