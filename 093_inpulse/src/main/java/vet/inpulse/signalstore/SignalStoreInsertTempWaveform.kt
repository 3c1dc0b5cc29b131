/*
 * Stores a two-channel temperature waveform. Timestamps are delta-encoded and serialized, and each
 * temperature channel is encoded separately. The blobs are then written as one row together with
 * their storage choices.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

internal suspend fun SignalStore.insertTempWaveform(
    timestamps: LongArray,
    timestampStorage: Storage,
    tempStorage: Storage,
    temp1: FloatArray, temp2: FloatArray,
    waveformId: String, recordId: String,
) {
    val diffedTimestamps = LongArray(timestamps.size)
    differentialCompressLongs(timestamps, diffedTimestamps)

    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)
    // Both temperature channels use tempStorage, so the row records a single storage value that
    // covers both blobs.
    val temp1Blob = tempStorage.storeFloatArray(temp1)
    val temp2Blob = tempStorage.storeFloatArray(temp2)

    val temp = TempV1(
        id = waveformId,
        record_id = recordId,
        meta = null,
        timestamp_storage = timestampStorage,
        timestamp = timestampBlob,
        temp_storage = tempStorage,
        temp1 = temp1Blob,
        temp2 = temp2Blob,
    )

    SignalStore.logger.t { "insertTempWaveform(). temp: $temp" }
    // The insert runs on the write context only after all three blobs are built.
    withContext(write) { db.queryQueries.insertTempWaveform(temp) }
}
