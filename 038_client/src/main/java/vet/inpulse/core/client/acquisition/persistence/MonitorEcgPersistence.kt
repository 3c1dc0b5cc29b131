package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.filterNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.collectBatchedAndSave
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.signalstore.SignalStore

/**
 * Persistence component for continuous monitor ECG recordings. Collects raw peak values from
 * the ECG controller module and batches them before persisting to the [SignalStore].
 */
internal class MonitorEcgPersistence(private val savePeriod: Duration, private val persistence: SignalStoreAcquisitionPersistence, private val record: AnestheticRecord) {
    suspend operator fun invoke(store: SignalStore?, module: EcgAcquisitionControllerModule) {
        // One buffered item per 120 ms of save period, e.g. a 6 s period gives 6000 / 120 = 50
        // items. Periods under 120 ms give zero.
        val bufferSize = savePeriod.inWholeMilliseconds.toInt() / 120
        // Taken once per invocation, so every batch from this run is appended under the same id.
        val id = persistence.clock.now().toEpochMilliseconds()

        // flow to buffer data so that batch inserts are possible
        module.rawPeakDetectionStream.filterNotNull().collectBatchedAndSave(
            savePeriod,
            bufferSize,
            100.toDuration(DurationUnit.MILLISECONDS),

            getWriter = { Uuid.random().let { SignalStoreAcquisitionPersistence.CloseableWaveform(it.toString()) } },
            writeAction = { waveform, data ->
                store?.appendEcgPulse(
                    record.id.toString(),
                    id.toString(),
                    data
                )
            },
        )
    }
}
