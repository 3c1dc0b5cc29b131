/*
 * Atomically inserts a compressed TempV1 record and deletes the uncompressed Temp row keyed by id.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.compressTempWrite(
    compressed: TempV1,
    id: String,
) {
    db.queryQueries.transaction {
        db.queryQueries.insertTempWaveform(compressed)
        db.queryQueries.deleteTempUncompressed(id)
    }
}
