package vet.inpulse.signalstore

import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.signalstore.data.CapnoData

/** Decode a [CapnoV1] to [CapnoData]. */
internal fun SignalStore.decodeCompressedCapno(loaded: CapnoV1): CapnoData {
    // Sample count comes from the timestamps; each value array is indexed by the same position, so
    // a value array shorter than the timestamps throws when the list is built.
    val timestamps = loadTimestamps(loaded.timestamp_storage, loaded.timestamp)
    val etco2 = Storage.readIntArray(loaded.values_storage, loaded.etco2).first
    val ico2 = Storage.readIntArray(loaded.values_storage, loaded.ico2).first
    val respRate = Storage.readIntArray(loaded.values_storage, loaded.resp_rate).first

    // Sample i pairs timestamps[i] with ico2[i], etco2[i] and respRate[i]; an empty timestamp
    // array yields no samples.
    val samples = List(timestamps.size) { i ->
        CapnoSample(
            timestamp = timestamps[i],
            ico2 = ico2[i],
            etco2 = etco2[i],
            respRate = respRate[i],
        )
    }
    return CapnoData(
        id = loaded.id,
        recordId = loaded.record_id,
        capnoMetadata = loaded.meta,
        samples = samples,
    )
}
