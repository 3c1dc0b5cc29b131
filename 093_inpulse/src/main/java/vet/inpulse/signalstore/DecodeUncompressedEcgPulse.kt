/*
 * Rebuilds EcgPulseData from a row whose timestamps are stored raw, decoding the blob directly
 * into a LongArray without loadTimestamps; meta is parsed as in the compressed path.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.builtins.nullable
import vet.inpulse.signalstore.data.EcgPulseData
import vet.inpulse.signalstore.data.EcgPulseMetadata

/** Decode an [EcgPulseV1Uncompressed] to [EcgPulseData]. */
internal fun SignalStore.decodeUncompressedEcgPulse(
    loaded: EcgPulseV1Uncompressed,
): EcgPulseData {
    val timestamps = loaded.data_.decodeToLongArray()
    return EcgPulseData(
        id = loaded.id,
        recordId = loaded.record_id,
        timestamps = timestamps,
        metadata = loaded.meta?.let {
            // A null meta column skips parsing, and a JSON null also yields null.
            json.decodeFromString<EcgPulseMetadata?>(
                EcgPulseMetadata.serializer().nullable,
                it,
            )
        },
    )
}
