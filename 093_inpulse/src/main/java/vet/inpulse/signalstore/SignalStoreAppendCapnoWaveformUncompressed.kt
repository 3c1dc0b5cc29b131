package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.CapnoSample

/**
 * Appends samples to the row for waveformId, creating that row (with no metadata) on the
 * first call. Later calls never change recordId.
 */
suspend fun SignalStore.appendCapnoWaveformUncompressed(
    recordId: String, waveformId: String, samples: List<CapnoSample>
) {
    // Encoding runs before either dispatcher switch, so neither io nor write does that work.
    val blob = samples.encodeFromCapnoList()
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
                    id = waveformId,
                    record_id = recordId,
                    meta = null,
                    data_ = blob
                )
            )
        }
    }
}
