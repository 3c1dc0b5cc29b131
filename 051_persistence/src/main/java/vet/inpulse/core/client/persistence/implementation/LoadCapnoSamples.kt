/*
 * Loads a record's capno samples by listing its waveform keys, then joining each loaded waveform's
 * samples in key order.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid

import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.signalstore.SignalStore

internal suspend fun loadCapnoSamples(store: SignalStore, recordId: Uuid): List<CapnoSample> {
    val keys = store.listCapnoWaveformsFromRecord(recordId.toString())
    // Keys whose load returns null are skipped.
    return keys.mapNotNull { key -> store.loadCapno(key.id)?.samples }.flatten()
}
