/*
 * Appends each batch of TempSample values to the signal store without compression, using the
 * record's id and a numeric id fixed at construction. Calls do nothing when the store is null.
 */
package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.SignalStore

internal class TempDataAppender(
    private val store: SignalStore?,
    private val record: AnestheticRecord,
    private val id: Long
) : suspend (
    SignalStoreAcquisitionPersistence.CloseableWaveform,
    List<TempSample>
) -> Unit {

    override suspend fun invoke(
        waveform: SignalStoreAcquisitionPersistence.CloseableWaveform,
        data: List<TempSample>
    ) {
        // With no store, the batch is discarded, and the waveform argument is ignored in every
        // case.
        if (store == null) return
        store.appendTempDataUncompressed(record.id.toString(), id.toString(), data)
    }
}
