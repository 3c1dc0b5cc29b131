/*
 * Appends each batch of Spo2Sample values to the signal store, keyed by the record's id and a
 * fixed numeric id. Nothing is written when the store is null.
 */
package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.signalstore.SignalStore

internal class Spo2Appender(
    private val store: SignalStore?,
    private val record: AnestheticRecord,
    private val id: Long
) : suspend (
    SignalStoreAcquisitionPersistence.CloseableWaveform,
    List<Spo2Sample>
) -> Unit {

    override suspend fun invoke(
        waveform: SignalStoreAcquisitionPersistence.CloseableWaveform,
        data: List<Spo2Sample>
    ) {
        // Batches handed in while the store is null are dropped silently, and the waveform
        // parameter is never used.
        if (store == null) return
        store.appendSpo2(record.id.toString(), id.toString(), data)
    }
}
