package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

/**
 * Appends PPG pulse values to the row for waveformId, inserting it under recordId with no parent
 * answer if absent.
 */
suspend fun SignalStore.appendPpgPulseUncompressed(
    data: List<Long>, waveformId: String, recordId: String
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
                    waveform_id = waveformId,
                    record_id = recordId,
                    parent_answer_id = null,
                    `data` = blob
                )
            )
        }
    }
}
