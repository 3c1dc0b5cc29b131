/*
 * Rebuilds EcgPulseData from a stored row: timestamps come from loadTimestamps using the row's
 * storage field, and the optional meta string is parsed as JSON.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.builtins.nullable
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.EcgPulseMetadata

/** Decode a V1 [EcgPulseV1] to [EcgPulseData]. */
internal fun SignalStore.decodeCompressedEcgPulse(loaded: EcgPulseV1): EcgPulseData {
    val timestamps = loadTimestamps(loaded.storage, loaded.data_)
    return EcgPulseData(
        id = loaded.id,
        recordId = loaded.record_id,
        timestamps = timestamps,
        metadata = loaded.meta?.let {
            // The nullable serializer lets a JSON literal null decode to null metadata.
            json.decodeFromString<EcgPulseMetadata?>(
                EcgPulseMetadata.serializer().nullable,
                it,
            )
        },
    )
}
