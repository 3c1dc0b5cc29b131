package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

/**
 * Appends pulse values to the ECG row for waveformId, or inserts a row under recordId if none
 * exists yet.
 */
suspend fun SignalStore.appendEcgPulse(
    recordId: String, waveformId: String, data: List<Long>
) {
    val blob = data.encodeFromLongArray()
    val exists = withContext(io) {
        db.queryQueries.loadEcgPulseUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        // Existing rows take the new blob appended; recordId is only used on first insert.
        if (exists) {
            db.queryQueries.addEcgPulseDataUncompressed(blob, waveformId)
        } else {
            db.queryQueries.insertEcgPulseUncompressed(
                EcgPulseV1Uncompressed(
                    id = waveformId,
                    record_id = recordId,
                    meta = null,
                    data_ = blob
                )
            )
        }
    }
}
