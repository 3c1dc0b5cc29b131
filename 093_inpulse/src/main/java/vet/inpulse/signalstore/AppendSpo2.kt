package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import vet.inpulse.core.models.record_data.Spo2Sample

/**
 * Appends encoded SpO2 samples to the waveform row for waveformId, creating that row under
 * recordId when none exists yet.
 */
suspend fun SignalStore.appendSpo2(
    recordId: String,
    waveformId: String,
    data: List<Spo2Sample>
) {
    val blob = data.encodeFromSpo2List()
    // Lookup and write run in separate contexts, so the check and the insert are not one atomic
    // step.
    val exists = withContext(io) {
        db.queryQueries.loadSpo2WaveformUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        if (exists) {
            db.queryQueries.addSpo2DataUncompressed(blob, waveformId)
        } else {
            db.queryQueries.insertSpo2WaveformUncompressed(
                Spo2V1Uncompressed(
                    waveformId,
                    recordId,
                    null,
                    blob
                )
            )
        }
    }
}
