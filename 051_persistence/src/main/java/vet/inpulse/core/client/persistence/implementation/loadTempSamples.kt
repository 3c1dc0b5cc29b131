package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.SignalStore

/**
 * Loads all temperature samples associated with a given [recordId].
 * Waveforms whose data cannot be loaded are skipped.
 */
internal suspend fun loadTempSamples(
    store: SignalStore,
    recordId: Uuid,
): List<TempSample> {
    // The record ID goes to the store as a string; every temperature waveform of the record is
    // listed.
    val meta = store.listTempWaveformsFromRecord(recordId.toString())
    return meta.mapNotNull { wf ->
        val payload = store.loadTemp(wf.id)
        // A missing payload skips that waveform; the remaining sample lists are flattened in
        // listing order.
        payload?.samples
    }.flatten()
}
