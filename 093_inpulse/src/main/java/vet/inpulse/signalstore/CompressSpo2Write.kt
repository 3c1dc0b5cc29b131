/*
 * Atomically inserts compressed SpO2 data and deletes the uncompressed row with that id.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.compressSpo2Write(compressedSpo2: Spo2V1, id: String) {
    db.queryQueries.transaction {
        db.queryQueries.insertSpo2Waveform(compressedSpo2)
        db.queryQueries.deleteSpo2Uncompressed(id)
    }
}
