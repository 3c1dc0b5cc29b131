package vet.inpulse.signalstore

import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.data.TempData

/**
 * Converts a compressed [TempV1] entry to an uncompressed [TempData] object.
 *
 * This function decompresses the `TempV1` data loaded from the database, converting the compressed
 * channels into a list of uncompressed `TempSample` objects. A channel that is missing, or shorter
 * than the timestamps, yields `0` for the affected samples.
 *
 * @param loaded The loaded compressed `TempV1` entry.
 * @return The uncompressed `TempData` object containing the decoded samples.
 */
internal fun SignalStore.toTempData(loaded: TempV1): TempData {
    // Every channel is decoded against this timestamp count, so the timestamps fix how many
    // samples the result holds.
    val timestamps = loadTimestamps(loaded.timestamp_storage, loaded.timestamp)

    val temp1 = loaded.temp1?.let {
        loaded.temp_storage.readFloatArray(it, timestamps.size)
    }
    val temp2 = loaded.temp2?.let {
        loaded.temp_storage.readFloatArray(it, timestamps.size)
    }

    // `first` of each read result holds the decoded floats; a missing channel or an index past its
    // end gives 0F.
    val data = List(timestamps.size) { idx ->
        TempSample(
            timestamp = timestamps[idx],
            t1 = temp1?.first?.getOrNull(idx) ?: 0F,
            t2 = temp2?.first?.getOrNull(idx) ?: 0F
        )
    }

    return TempData(
        loaded.id,
        loaded.record_id,
        loaded.meta,
        data
    )
}
