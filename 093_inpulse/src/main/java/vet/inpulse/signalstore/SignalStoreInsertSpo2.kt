/*
 * Stores an SpO2 waveform. Timestamps are delta-encoded and then serialized, and the SpO2 values
 * are serialized as floats. Both blobs and their storage choices are then inserted as one row.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

internal suspend fun SignalStore.insertSpo2(
    timestamps: LongArray,
    timestampStorage: Storage,
    spo2Storage: Storage,
    spo2: FloatArray,
    waveformId: String,
    recordId: String,
) {
    // The buffer has the same length as the input, so each timestamp gets one diffed slot.
    val diffedTimestamps = LongArray(timestamps.size)
    differentialCompressLongs(timestamps, diffedTimestamps)

    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)
    val spo2Blob = spo2Storage.storeFloatArray(spo2)

    val insert = Spo2V1(
        id = waveformId, record_id = recordId, 
        meta = null,
        timestamp_storage = timestampStorage, 
        timestamp = timestampBlob,
        spo2_storage = spo2Storage, 
        spo2 = spo2Blob
    )
    SignalStore.logger.t { "insertSpo2(). spo2: $insert" }
    // Only the database insert is moved onto the write context. Encoding has already finished on
    // the caller's context.
    withContext(write) { db.queryQueries.insertSpo2Waveform(insert) }
}
