package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.signalstore.SignalStore

/** Writes a batch of PPG samples to the open waveform [waveform]. */
internal suspend fun SavePpgBatch(
    waveform: SignalStoreAcquisitionPersistence.CloseableWaveform,
    signalStore: SignalStore?,
    batch: List<PpgData>,
) {
    // Does nothing when signalStore is null; the batch is then discarded.
    signalStore?.insertPpgWaveformData(
        waveformId = waveform.id,
        samples = batch
    )
}
