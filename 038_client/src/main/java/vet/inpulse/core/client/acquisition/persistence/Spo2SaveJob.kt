/*
 * Persists a PPG module's SpO2 stream the same way the pulse job does. Null items are removed, and
 * non-null samples are batched by collectBatchedAndSave and written by a Spo2Appender that shares
 * one clock-derived id for the whole run.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.filterNotNull
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.collectBatchedAndSave
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.signalstore.SignalStore

internal class Spo2SaveJob(
    private val savePeriod: Duration,
    private val persistence: SignalStoreAcquisitionPersistence,
    private val record: AnestheticRecord
) : suspend (SignalStore, PpgAcquisitionControllerModule) -> Unit {
    @OptIn(ExperimentalUuidApi::class)
    override suspend fun invoke(
        store: SignalStore,
        module: PpgAcquisitionControllerModule
    ) {
        // Buffer size is the truncated millisecond period divided by 120. For example, 3 s gives
        // 3000 / 120 = 25 samples, and periods below 120 ms yield 0.
        val processBuffer = savePeriod.inWholeMilliseconds.toInt() / 120
        // A new invocation gets a new epoch-millisecond id, so separate runs go under separate
        // ids.
        val id = persistence.clock.now().toEpochMilliseconds()
        module.rawSpo2Stream
            .filterNotNull()
            .collectBatchedAndSave(
                savePeriod = savePeriod,
                bufferSize = processBuffer,
                initialDelay = 100.milliseconds,
                getWriter = { SignalStoreAcquisitionPersistence.CloseableWaveform(Uuid.random().toString()) },
                writeAction = Spo2Appender(store, record, id)
            )
    }
}
