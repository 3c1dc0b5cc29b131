/*
 * Appends encoded PPG pulse samples to a stored uncompressed waveform, or creates that waveform
 * under the given record when it is missing.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

suspend fun SignalStore.appendPpgPulseUncompressed(
    data: List<Long>,
    waveformId: String,
    recordId: String
) {
    val blob = data.encodeFromLongArray()
    // The existence lookup runs in the io context and decides between the two writes that follow.
    val exists = withContext(io) {
        db.queryQueries.loadPulseWaveformUncompressed(waveformId).executeAsOneOrNull() != null
    }
    withContext(write) {
        if (exists) {
            db.queryQueries.addPulseDataUncompressed(blob, waveformId)
        } else {
            // A new row holds this blob as its only data.
            db.queryQueries.insertPulseWaveformUncompressed(
                PulseV1Uncompressed(
                    waveformId,
                    recordId,
                    null,
                    blob
                )
            )
        }
    }
}
