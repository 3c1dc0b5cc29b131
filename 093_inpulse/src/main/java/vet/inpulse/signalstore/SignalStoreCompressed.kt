/*
 * Splits PPG samples into separate channels and encodes each one concurrently on store.process.
 * The encoded blobs are returned in channel order.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import vet.inpulse.miroza.core.device.data.PpgData

internal suspend fun CoroutineScope.compressPpgChannels(
    data: List<PpgData>,
    store: SignalStore,
    storage: Storage,
    offset: Int, length: Int,
): List<ByteArray> {
    val channels = separateInPpgChannels(data)
    // Each channel gets its own async job. awaitAll returns the results in list order and fails if
    // any job fails.
    return channels.map { channel ->
        async(store.process) {
            storage.storeFloatArray(
                channel, offset, length,
            )
        }
    }.awaitAll()
}
