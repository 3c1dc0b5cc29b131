package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

internal suspend fun SignalStore.insertTempWaveform(
    timestamps: LongArray,
    timestampStorage: Storage,
    tempStorage: Storage,
    temp1: FloatArray, temp2: FloatArray,
    waveformId: String, recordId: String,
) {
    // Timestamps become differences before storage, so readers must undo the differencing to get
    // absolute times.
    val diffedTimestamps = LongArray(timestamps.size)
    differentialCompressLongs(timestamps, diffedTimestamps)

    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)
    val temp1Blob = tempStorage.storeFloatArray(temp1)
    // Both temperature channels share tempStorage, so one provider field in the row serves both
    // blobs.
    val temp2Blob = tempStorage.storeFloatArray(temp2)

    val temp = TempV1(
        waveformId = waveformId,
        recordId = recordId,
        timestampsCompressedStorageKey = null,
        timestampsStorageProvider = timestampStorage,
        timestampsCompressedBlob = timestampBlob,
        temperatureStorageProvider = tempStorage,
        temperature1CompressedBlob = temp1Blob,
        temperature2CompressedBlob = temp2Blob,
    )

    SignalStore.logger.t { "insertTempWaveform(). temp: $temp" }
    // Encoding runs in the caller's context; only the insert moves to the write context.
    withContext(write) { db.queryQueries.insertTempWaveform(temp) }
}
