package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

/**
 * Appends PPG pulse values to the row for waveformId, inserting it under recordId with no
 * metadata if absent.
 */
suspend fun SignalStore.appendPpgPulseUncompressed(
    recordId: String, waveformId: String, data: List<Long>
) {
    val blob = data.encodeFromLongArray()
    // The lookup runs on io and its result decides append versus insert on write.
    val exists = withContext(io) {
        db.queryQueries.loadPpgPulseWaveformUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        if (exists) {
            db.queryQueries.addPpgPulseDataUncompressed(blob, waveformId)
        } else {
            db.queryQueries.insertPpgPulseWaveformUncompressed(
                PpgPulseV1Uncompressed(
                    id = waveformId,
                    record_id = recordId,
                    meta = null,
                    data_ = blob
                )
            )
        }
    }
}
