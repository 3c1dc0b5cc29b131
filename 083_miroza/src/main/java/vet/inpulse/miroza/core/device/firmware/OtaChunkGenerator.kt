/*
 * Splits a firmware image read from an okio Source into numbered OtaChunk messages, emitted as a
 * cold Flow. Reading runs on the given dispatcher, and the zero-capacity suspending buffer makes
 * the reader wait until the collector takes each chunk before reading the next.
 */
package vet.inpulse.miroza.core.device.firmware

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okio.Source
import okio.buffer
import vet.inpulse.miroza.core.protocol.message.OtaChunk

object OtaChunkGenerator {
    fun generateOtaChunks(
        source: Source,
        chunkSize: Long,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): Flow<OtaChunk> =
        flow {
            val bufferedSource = source.buffer()
            var chunkSequence = 0
            var offset = 0

            while (!bufferedSource.exhausted()) {
                // A fresh array for each chunk, because each emitted OtaChunk keeps a reference to
                // it.
                val buffer = ByteArray(chunkSize.toInt())
                // Fills up to chunkSize bytes, so a 10-byte image with chunkSize 4 gives chunks of
                // 4, 4 and 2 bytes at offsets 0, 4 and 8.
                val bytesRead = bufferedSource.read(buffer)
                emit(OtaChunk(chunkSequence++, buffer, offset, bytesRead))
                offset += bytesRead
            }
        }.flowOn(dispatcher).buffer(0, BufferOverflow.SUSPEND)
}
