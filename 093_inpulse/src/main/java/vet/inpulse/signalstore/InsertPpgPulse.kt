package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.signalstore.data.PpgPulseMetadata

/**
 * Write PPG pulses information to database.
 *
 * @param timestamps List of timestamps of PPG pulses.
 * @param offset Offset of [timestamps] to start with.
 * @param length Length of [timestamps] to store.
 * @param timestampStorage Storage option for timestamp blob.
 * @param algorithmVersion Optional version of signal processing algorithm that extracted this pulse.
 * @param waveformId ID of corresponding PPG waveform in database.
 * @param recordId ID of corresponding PPG record in database.
 */
suspend fun SignalStore.insertPpgPulse(
    timestamps: LongArray,
    offset: Int,
    length: Int,
    timestampStorage: Storage,
    algorithmVersion: SignalProcessingAlgorithmVersion?,
    waveformId: String,
    recordId: String,
) {
    // Sized to length: the compressed values start at index 0 whatever the offset, so only the
    // used entries are stored.
    val diffedTimestamps = LongArray(length)
    differentialCompressLongs(
        timestamps,
        diffedTimestamps,
        offset,
        length = length
    )

    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)
    // Without an algorithm version or raw version, metadata stays null and is still encoded as
    // JSON.
    val metadata: PpgPulseMetadata? = algorithmVersion?.rawVersion?.let { PpgPulseMetadata.V1(it) }
    val ppgPulse = PpgPulseV1(
        id = waveformId,
        record_id = recordId,
        meta = json.encodeToString(PpgPulseMetadata.serializer().nullable, metadata),
        storage = timestampStorage,
        data_ = timestampBlob,
    )

    logger.t { "insertPpgPulse(): ecgPulse: $ppgPulse" }

    // The pulse row is written on the write context after the blob is built, so the blob encoding
    // stays off that dispatcher.
    withContext(write) {
        db.queryQueries.insertPpgPulseWaveform(ppgPulse)
    }
}
