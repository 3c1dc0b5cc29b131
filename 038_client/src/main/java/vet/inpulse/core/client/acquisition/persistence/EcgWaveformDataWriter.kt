package vet.inpulse.core.client.acquisition.persistence

import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.signalstore.SignalStore

/**
 * Small helper responsible for writing waveform data points for an already-opened
 * ECG waveform container.
 */
internal class EcgWaveformDataWriter(private val channels: Int) {
    /**
     * Append a batch of ECG data points into the opened waveform.
     */
    suspend operator fun invoke(waveform: SignalStoreAcquisitionPersistence.CloseableWaveform, store: SignalStore?, data: List<EcgData>) {
        // Writes are skipped when store is null; channels must match the count used when the
        // waveform was created.
        store?.insertEcgWaveformData(waveform.id, channels, data)
    }
}
