/*
 * Encodes one window of ECG pulse timestamps and inserts it as a row with optional JSON metadata.
 * Only timestamps from offset up to offset+length go to differentialCompressLongs, and
 * timestampStorage stores the result. Encoding runs on the caller's context; only the insert moves
 * to the write context.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.signalstore.data.EcgPulseMetadata

internal suspend fun SignalStore.insertEcgPulse(
    timestamps: LongArray,
    offset: Int,
    length: Int,
    timestampStorage: Storage,
    algorithmVersion: SignalProcessingAlgorithmVersion?,
    waveformId: String,
    recordId: String
) {
    // Sized to length, so only the used entries are stored.
    val diffedTimestamps = LongArray(length)
    differentialCompressLongs(
        input = timestamps,
        inputOffset = offset,
        length = length,
        output = diffedTimestamps
    )
    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)

    // A missing version or rawVersion yields null metadata, which the nullable serializer still
    // encodes, so meta is always a string.
    val metadata: EcgPulseMetadata? = algorithmVersion?.rawVersion?.let {
        EcgPulseMetadata.V1(it)
    }

    val ecgPulse = EcgPulseV1(
        id = waveformId,
        data_ = timestampBlob,
        storage = timestampStorage,
        record_id = recordId,
        meta = json.encodeToString(EcgPulseMetadata.serializer().nullable, metadata)
    )

    logger.t { "insertEcgPulse(). ecgPulse: $ecgPulse" }
    withContext(write) {
        insertEcgPulseRow(
            ecgPulse = ecgPulse
        )
    }
}
