/*
 * Writes one prepared EcgPulseV1 row via the generated insert query.
 */
package vet.inpulse.signalstore

internal suspend fun SignalStore.insertEcgPulseRow(
    ecgPulse: EcgPulseV1
) {
    db.queryQueries.insertEcgPulseWaveform(
        ecgPulse
    )
}
