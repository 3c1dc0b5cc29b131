package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import vet.inpulse.signalstore.data.NibpMetadata

/**
 * Write information (including the raw NIBP deflation data blob) for single NIBP deflation to database.
 *
 * @param metadata Optional metadata object to be stored along with deflation.
 * @param startDeflationIndex Index in NIBP deflation dataset.
 * @param samplingRate Frequency of samples.
 * @param waveformId ID of corresponding NIBP waveform in database.
 * @param recordId ID of corresponding NIBP record in database.
 * @param timestamp Timestamp of recording time.
 * @param storage Storage option for data blobs.
 * @param blob Stored NIBP data blob.
 */
suspend fun SignalStore.insertNibpRecord(
    metadata: NibpMetadata?,
    startDeflationIndex: Int,
    samplingRate: Float,
    waveformId: String,
    recordId: String,
    timestamp: Long,
    storage: Storage,
    blob: ByteArray,
) {
    val nibp = NibpV1(
        id = waveformId,
        record_id = recordId,
        meta = metadata?.let { json.encodeToString(it) },
        timestamp = timestamp,
        start_deflation_index = startDeflationIndex.toLong(),
        storage = storage,
        data_ = blob,
        sampling_rate = samplingRate.toDouble()
    )

    logger.t { "insertNibp(): nibp: $nibp" }

    // The insert runs on the write context, so all database writes go through the same dispatcher.
    withContext(write) {
        db.queryQueries.insertNibpWaveform(nibp)
    }
}
