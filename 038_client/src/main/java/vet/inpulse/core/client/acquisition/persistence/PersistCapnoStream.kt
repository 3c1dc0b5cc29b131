/*
 * Combines the capnograph's connection state and three readings into timestamped CO2 samples and
 * debounces them. It then hands them to collectBatchedAndSave, which groups them into batches and
 * appends each batch to the record's capno waveform in the store.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.debounce

import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.collectBatchedAndSave
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.signalstore.SignalStore

/** Streams CO2 samples to a new waveform, saving them in batches every [savePeriod]. */
internal suspend fun PersistCapnoStream(
    signalStore: SignalStore?,
    module: CapnoAcquisitionControllerModule,
    savePeriod: Duration,
    data: AnestheticRecord,
    persistence: SignalStoreAcquisitionPersistence,
) {
    val samplingPeriod = 100.milliseconds
    // Integer division: a 6-second savePeriod gives 6000 / 120 = 50 samples per buffer, and any
    // period under 120 ms gives 0.
    val batchSize = savePeriod.inWholeMilliseconds.toInt() / 120

    // Runs again whenever any of the four flows emits, once each has emitted at least once; the
    // connection check reads the state's current value rather than the combined one.
    val capnoSampleFlow = combineTransform(
        module.capnoConnectionState,
        module.inspiredCO2,
        module.etcO2,
        module.respirationRate,
    ) { _, inspired, etco2, respiratoryRate ->
        if (!module.capnoConnectionState.value.isConnected) return@combineTransform

        // Taken before the debounce, so a sample keeps the time of the update that produced it.
        val timestamp = persistence.clock.now().toEpochMilliseconds()
        if (inspired == null || etco2 == null || respiratoryRate == null) return@combineTransform

        emit(
            CapnoSample(
                timestamp = timestamp,
                inspiredCO2 = inspired,
                etCO2 = etco2,
                respRate = respiratoryRate
            )
        )
    }.debounce(50.milliseconds)

    // Each writer's id is the clock's current epoch milliseconds as a string, and a null store
    // skips the append.
    capnoSampleFlow
        .collectBatchedAndSave(
            savePeriod = savePeriod,
            bufferSize = batchSize,
            initialDelay = samplingPeriod,
            getWriter = {
                SignalStoreAcquisitionPersistence.CloseableWaveform(
                    persistence.clock.now().toEpochMilliseconds().toString()
                )
            },
            writeAction = { (id), batch ->
                signalStore?.appendCapnoWaveformUncompressed(
                    recordId = data.id.toString(),
                    waveformId = id,
                    samples = batch
                )
            },
        )
}
