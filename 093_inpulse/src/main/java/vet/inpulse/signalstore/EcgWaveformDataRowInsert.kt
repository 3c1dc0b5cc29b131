/*
 * Writes one prepared EcgDataV1 row via the generated insert query.
 */
package vet.inpulse.signalstore

internal suspend fun SignalStore.insertEcgWaveformDataRow(
    ecgDataV1: EcgDataV1
) {
    db.queryQueries.insertEcgWaveformData(
        ecgDataV1
    )
}
