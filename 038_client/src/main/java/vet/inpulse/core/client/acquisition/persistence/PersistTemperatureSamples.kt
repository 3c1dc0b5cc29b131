/*
 * Turns the module's temperature samples into batched saves. Readings where neither channel has a
 * value are dropped, and a missing channel is stored as 0. The rest are buffered and written
 * through a TempDataAppender about once per savePeriod, starting after a 100 ms delay.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.collectBatchedAndSave
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.SignalStore

/**
 * The buffer size is the save period in milliseconds divided by 120, so a 60 s period gives 500.
 * Any period under 120 ms gives 0. The appender's id is read from the clock once, when this
 * function is called.
 */
@OptIn(FlowPreview::class, ExperimentalUuidApi::class)
internal suspend fun SignalStoreAcquisitionPersistence.persistTemperatureSamples(
    savePeriod: Duration,
    record: AnestheticRecord,
    store: SignalStore,
    module: TemperatureAcquisitionControllerModule
) = module.temperatureSampleStream
    .filter { it.t1 != null || it.t2 != null }
    .map { TempSample(it.timestamp, it.t1 ?: 0F, it.t2 ?: 0F) }
    .collectBatchedAndSave(
        savePeriod = savePeriod,
        bufferSize = savePeriod.inWholeMilliseconds.toInt() / 120,
        initialDelay = 100.milliseconds,
        {
            // Each call of this lambda names its waveform with a new random UUID.
            val id = Uuid.random().toString()
            SignalStoreAcquisitionPersistence.CloseableWaveform(
                id = id
            )
        },
        TempDataAppender(
            store = store,
            record = record,
            id = clock.now().toEpochMilliseconds()
        )
    )
