package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.signalstore.SignalStore

/**
 * Loads all SpO₂ samples associated with a given [recordId].
 * Waveforms whose data cannot be loaded are skipped.
 */
internal suspend fun loadSpo2Samples(
    store: SignalStore,
    recordId: Uuid,
): List<Spo2Sample> {
    // The record ID is passed to the store as its string form, and one record can own several
    // waveforms.
    val meta = store.listSpo2WaveformsFromRecord(recordId.toString())
    return meta.mapNotNull { wf ->
        val payload = store.loadSpo2(wf.id)
        // A null payload drops that waveform; the others are still concatenated in listing order.
        payload?.spo2
    }.flatten()
}
