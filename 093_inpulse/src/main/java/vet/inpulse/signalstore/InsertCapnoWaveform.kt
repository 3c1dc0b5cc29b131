/*
 * Builds and inserts one capnography row. Timestamps pass through differentialCompressLongs and
 * are serialized with timestampStorage, while the three value arrays go through valuesStorage. All
 * encoding runs on the caller's context; only the row insert switches to the write context.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.withContext

internal suspend fun SignalStore.insertCapnoWaveform(
    timestamps: LongArray,
    timestampStorage: Storage,
    valuesStorage: Storage,
    etco2: ByteArray,
    ico2: ByteArray,
    respirationRate: ByteArray,
    waveformId: String,
    recordId: String
) {
    val diffedTimestamps = LongArray(timestamps.size)
    differentialCompressLongs(
        input = timestamps,
        output = diffedTimestamps
    )
    val timestampBlob = timestampStorage.storeLongArray(diffedTimestamps)

    val etco2Blob = valuesStorage.storeByteArray(etco2)
    val ico2Blob = valuesStorage.storeByteArray(ico2)
    val respirationRateBlob = valuesStorage.storeByteArray(respirationRate)

    // Arguments are positional, so their order must match CapnoV1's constructor; the third field
    // is left null.
    val capno = CapnoV1(
        waveformId,
        recordId,
        null,
        timestampStorage,
        timestampBlob,
        valuesStorage,
        etco2Blob,
        ico2Blob,
        respirationRateBlob,
    )

    logger.t { "insertCapnoWaveform(). capno: $capno" }

    withContext(write) {
        insertCapnoWaveformRow(
            capno = capno
        )
    }
}
