/*
 * Generates a random UUID as the waveform id, then registers a PPG waveform for the record with
 * the module's current sampling rate and the clock's current time. It wraps that id in the handle
 * used for later batch writes.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.uuid.Uuid

import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.models.model.Record
import vet.inpulse.signalstore.SignalStore

/** Creates a new PPG waveform in [SignalStore] for [data], returning a handle for batch saving. */
internal suspend fun CreatePpgWaveform(
    signalStore: SignalStore?,
    module: PpgAcquisitionControllerModule,
    data: Record,
    persistence: SignalStoreAcquisitionPersistence,
): SignalStoreAcquisitionPersistence.CloseableWaveform {
    val ppgWaveformId = Uuid.random().toString()
    val samplingFrequency = module.samplingRate.value
    // With a null store nothing is created, but the id is still returned.
    signalStore?.createPpgWaveform(
        waveformId = ppgWaveformId,
        recordId = data.id.toString(),
        createdTimestamp = persistence.clock.now().toEpochMilliseconds(),
        samplingFrequency = samplingFrequency,
    )
    return SignalStoreAcquisitionPersistence.CloseableWaveform(ppgWaveformId)
}
