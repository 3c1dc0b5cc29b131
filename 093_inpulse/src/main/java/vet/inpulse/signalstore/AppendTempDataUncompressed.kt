package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.TempSample

/**
 * Appends encoded temperature samples to the waveform row for waveformId, creating that row under
 * recordId when none exists yet.
 */
suspend fun SignalStore.appendTempDataUncompressed(
    recordId: String,
    waveformId: String,
    data: List<TempSample>
) {
    val blob = data.encodeFromTempList()
    // Lookup and write run in separate contexts, so the check and the insert are not one atomic
    // step.
    val exists = withContext(io) {
        db.queryQueries.loadTempWaveformUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        if (exists) {
            db.queryQueries.addTempData(blob, waveformId)
        } else {
            db.queryQueries.insertTempWaveformUncompressed(
                TempV1Uncompressed(
                    waveformId,
                    recordId,
                    null,
                    blob
                )
            )
        }
    }
}
