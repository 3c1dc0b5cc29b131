package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.CapnoSample

/**
 * Appends samples to the row for waveformId, creating that row (with no parent answer) on the
 * first call. Later calls never change recordId.
 */
suspend fun SignalStore.appendCapnoWaveformUncompressed(
    data: List<CapnoSample>, waveformId: String, recordId: String
) {
    // Encoding runs before either dispatcher switch, so neither io nor write does that work.
    val blob = data.encodeFromCapnoList()
    val exists = withContext(io) {
        db.queryQueries.loadCapnoWaveformUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        // The row lookup above, run on io, picks between appending to the existing blob and
        // inserting a new row.
        if (exists) {
            db.queryQueries.addCapnoDataUncompressed(blob, waveformId)
        } else {
            db.queryQueries.insertCapnoWaveformUncompressed(
                CapnoV1Uncompressed(
                    waveform_id = waveformId,
                    record_id = recordId,
                    parent_answer_id = null,
                    `data` = blob
                )
            )
        }
    }
}
