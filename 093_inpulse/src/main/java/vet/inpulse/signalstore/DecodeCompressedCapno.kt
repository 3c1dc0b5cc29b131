/*
 * Rebuilds CapnoData from a stored row by decoding a timestamp blob and three integer blobs, then
 * joining them by index into samples.
 */
package vet.inpulse.signalstore

import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.signalstore.data.CapnoData

/** Decode a [CapnoV1] to [CapnoData]. */
internal fun SignalStore.decodeCompressedCapno(loaded: CapnoV1): CapnoData {
    val timestamps = loadTimestamps(loaded.timestamp_storage, loaded.timestamp)
    val etco2 = loaded.values_storage.readIntArray(loaded.etco2).first
    val ico2 = loaded.values_storage.readIntArray(loaded.ico2).first
    val respRate = loaded.values_storage.readIntArray(loaded.resp_rate).first

    // There is one sample per timestamp, and each value array is read at the same index, so each
    // needs at least as many entries.
    val samples = List(timestamps.size) { i ->
        CapnoSample(
            timestamp = timestamps[i],
            inspiredCO2 = ico2[i],
            etCO2 = etco2[i],
            respRate = respRate[i],
        )
    }
    return CapnoData(
        id = loaded.id,
        recordId = loaded.record_id,
        meta = loaded.meta,
        samples = samples,
    )
}
