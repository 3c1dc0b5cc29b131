package vet.inpulse.core.client.acquisition.persistence

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.Record
import vet.inpulse.signalstore.SignalStore

/**
 * Small helper responsible for opening/creating an ECG waveform container in the data store.
 * Returns a new [SignalStoreAcquisitionPersistence.CloseableWaveform] instance used by later write operations.
 */
internal class EcgWaveformOpener(
    private val record: Record,
    private val persistence: SignalStoreAcquisitionPersistence,
    private val nominalSamplingRate: Float,
    private val channels: Int
) {
    /**
     * Create (or prepare) a persistent waveform and return a closeable handle for writing data.
     */
    suspend operator fun invoke(store: SignalStore?): SignalStoreAcquisitionPersistence.CloseableWaveform {
        // The id is generated locally, so the returned handle is valid even when no store exists.
        val waveformId = Uuid.random().toString()

        // With a null store nothing is created, yet a handle is still returned; later writes
        // through it are skipped by the same null check.
        store?.createEcgWaveform(
            waveformId,
            record.id.toString(),
            persistence.clock.now().toEpochMilliseconds(),
            nominalSamplingRate,
            channels,
        )
        return SignalStoreAcquisitionPersistence.CloseableWaveform(waveformId)
    }
}
