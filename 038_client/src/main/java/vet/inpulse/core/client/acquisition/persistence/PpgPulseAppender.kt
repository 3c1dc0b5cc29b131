/*
 * Writes each batch of pulse values to the signal store under the record's id and a fixed numeric
 * id. A null store makes every call a no-op.
 */
package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.signalstore.SignalStore

internal class PpgPulseAppender(
    private val store: SignalStore?,
    private val record: AnestheticRecord,
    private val id: Long
) : suspend (
    SignalStoreAcquisitionPersistence.CloseableWaveform,
    List<Long>
) -> Unit {

    override suspend fun invoke(
        waveform: SignalStoreAcquisitionPersistence.CloseableWaveform,
        data: List<Long>
    ) {
        // The waveform argument is never read; only store, record and id decide where data goes.
        if (store == null) return
        store.appendPpgPulseUncompressed(record.id.toString(), id.toString(), data)
    }
}
