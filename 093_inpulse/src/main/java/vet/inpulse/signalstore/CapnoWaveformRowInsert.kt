/*
 * Writes one prepared CapnoV1 row through the database's generated insert query.
 */
package vet.inpulse.signalstore

internal suspend fun SignalStore.insertCapnoWaveformRow(
    capno: CapnoV1
) {
    db.queryQueries.insertCapnoWaveform(
        capno
    )
}
