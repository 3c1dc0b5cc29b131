/*
 * Flashes firmware to a device through an Interactor: it validates the image, announces the update
 * with OtaStart, sends chunks that each wait for a matching acknowledgement, then commits or
 * aborts. flashFirmwareOta drives this sequence and forwards the progress statuses from
 * loadAndSendChunksToDevice, which sends chunks one or two at a time. Failures become OtaError
 * statuses, and an abort is sent when the device accepted the start but no commit happened.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import okio.FileSystem
import okio.Path
import okio.Source
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.firmware.FirmwareInfo
import vet.inpulse.miroza.core.device.firmware.FirmwareValidationResult
import vet.inpulse.miroza.core.device.firmware.OtaChunkGenerator
import vet.inpulse.miroza.core.device.firmware.OtaStatus
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.OtaAbort
import vet.inpulse.miroza.core.protocol.message.OtaAckChunk
import vet.inpulse.miroza.core.protocol.message.OtaChunk
import vet.inpulse.miroza.core.protocol.message.OtaCommit
import vet.inpulse.miroza.core.protocol.message.OtaStart

class OtaModuleImpl(
    val interactor: Interactor,
    internal val chunkSize: Int,
    val supportsParallel: Boolean,
    val fileSystem: FileSystem
) : OtaModule {
    private suspend fun loadAndSendChunksToDevice(
        source: Source,
        totalSize: Int,
        parallel: Boolean,
    ): Flow<OtaStatus> {
        // The whole source is read into a list before any chunk is sent, so the full set of
        // sequence numbers is known up front.
        val chunks = OtaChunkGenerator.generateOtaChunks(source, chunkSize.toLong())
            .toList()
        // the following are needed to know that all chunks have been acknowledged
        val chunksBySequence = chunks.associateBy { it.sequenceNumber }
        // Every sequence starts unacknowledged and is set once its acknowledgement arrives.
        val chunksAcknowledged = chunksBySequence.mapValues { false }
            .toMutableMap()
        // Once map sets this, takeWhile stops at the next result; the failing result itself still
        // passes and becomes the emitted OtaError.
        var error by atomic(false)

        return chunksBySequence.entries
            .sortedBy { it.key }
            .asFlow()
            .flatMapMerge(if (parallel) 2 else 1) { entry ->
                flow {
                    val sequence = entry.key
                    val chunk = entry.value
                    // A failed interactor result throws from getOrThrow and leaves this flow as an
                    // exception, which flashFirmwareOta catches.
                    emit(sequence to sendChunkAndWaitForAck(chunk, 3, 10))
                }
            }
            .takeWhile { !error } // Cancel the flow if an error occurred
            .map { (sequence, success) ->
                if (!success) error = true
                else chunksAcknowledged[sequence] = true
                if (error)
                    return@map OtaStatus.OtaError(IllegalStateException("Could not flash firmware."))
                // Progress assumes every chunk is chunkSize bytes, so the last short chunk can
                // push the written count slightly above totalSize; e.g. 3 of 4 chunks of 256 bytes
                // over 1000 bytes gives 768 of 1000.
                val written = chunksAcknowledged.count { it.value } * chunkSize
                return@map OtaStatus.OtaUpdate(written, totalSize)
            }
    }

    override fun flashFirmwareOta(
        firmwareFile: Path,
        versionNumber: Int,
        deviceType: DeviceType,
    ): Flow<OtaStatus> = flow {
        val totalSize: Int
        val firmwareInfo: FirmwareInfo
        var started = false
        var committed = false
        try {
            // Validation runs on the IO dispatcher; a Failed or Error result emits one error and
            // ends the flow before the device is contacted.
            withContext(Dispatchers.IO) { Esp32FirmwareValidation(this@OtaModuleImpl, firmwareFile, deviceType)() }.let {
                when (it) {
                    is FirmwareValidationResult.Success -> {
                        firmwareInfo = it.info
                    }
                    is FirmwareValidationResult.Failed -> {
                        emit(OtaStatus.OtaError(IllegalArgumentException(it.reason.toString())))
                        return@flow
                    }
                    is FirmwareValidationResult.Error -> {
                        emit(OtaStatus.OtaError(it.error))
                        return@flow
                    }
                }
            }

            // The !! throws if the size is unknown, and toInt keeps only the low 32 bits of larger
            // sizes.
            totalSize = fileSystem.metadata(firmwareFile).size!!.toInt()
            val startOtaMessage = OtaStart(
                newVersionNumber = versionNumber,
                totalSize = totalSize,
                parallel = supportsParallel
            )

            // If getOrThrow throws here, started is still false, so the catch block sends no
            // abort.
            started = interactor.sendAndCheckAckOrNack(startOtaMessage, 0, 10_000).getOrThrow() // wait up to 10 seconds to start OTA

            if (!started) {
                // The device answered but refused the start, so it is told to abort before the
                // error is reported.
                interactor.send(OtaAbort)
                emit(OtaStatus.OtaError(IllegalStateException("Could not start OTA.")))
                return@flow
            }
            emit(OtaStatus.OtaStarted)

            var error = false

            loadAndSendChunksToDevice(fileSystem.source(firmwareFile), totalSize, supportsParallel)
                .collect {
                    emit(it)
                    // Errors are forwarded to the collector and remembered so the commit is
                    // skipped.
                    if (it is OtaStatus.OtaError) error = true
                }
            if (error) {
                // If this abort fails and throws, the catch below sees started true and committed
                // false and sends one more OtaAbort without waiting.
                interactor.sendAndCheckAckOrNack(OtaAbort, timeoutMillis = 30_000).getOrThrow()
                return@flow
            }
            // we are done with chunks
            committed = interactor.sendAndCheckAckOrNack(OtaCommit, timeoutMillis = 30_000).getOrThrow()
            if (committed) emit(OtaStatus.OtaSuccess)
            else emit(OtaStatus.OtaError(IllegalStateException("Could not commit OTA.")))
        } catch (e: Exception) {
            // Only an update the device accepted but never committed needs aborting; a failure
            // before the start acknowledgement sends nothing.
            if (started && !committed) interactor.send(OtaAbort)
            emit(OtaStatus.OtaError(e))
        }
    }

    /**
     * Matches the response by sequence number, so an acknowledgement for another in-flight chunk
     * is not taken as this one's; returns the device's success flag, where false means the chunk
     * was rejected.
     */
    private suspend fun sendChunkAndWaitForAck(chunk: OtaChunk, retries: Long, timeoutMillis: Long): Boolean {
        val ack = interactor.sendAndWaitForResponse(
            chunk,
            { (it as? OtaAckChunk)?.sequenceNumber == chunk.sequenceNumber },
            retries,
            timeoutMillis
        ).getOrThrow().message as OtaAckChunk
        return ack.success
    }
}
