/*
 * Handles each incoming sample during recording. Every sample goes to the back buffer, and during
 * forward recording samples are also gathered into chunks of maxSamplesChunk. When a chunk is
 * full, saveOrAppend writes it using the shared writer, context, counters and recorded-time state,
 * and the chunk restarts with the sample that overflowed it. The result is always true.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.shared.log.LoggerInterface

private class SampleSaver<T, W, SW, B>(
    private val saveBackBuffer: MutableSharedFlow<T>,
    private val state: MutableStateFlow<RecordingState>,
    private val saveForwardBuffer: ArrayList<T>,
    private val maxSamplesChunk: Int,
    private val getSampleId: (T) -> Short,
    private val lastSavedId: Ref.IntRef,
    private val logger: LoggerInterface,
    private val minSamplesToRecord: Int,
    private val saveDispatcher: CoroutineDispatcher,
    private val writeAction: W.(List<T>, Short?, SW) -> Unit,
    private val currentWriter: Ref.ObjectRef<W?>,
    private val context: Ref.ObjectRef<SW?>,
    private val initContext: (B) -> SW,
    private val totalSavedSamples: Ref.IntRef,
    private val nominalSamplingRate: Float,
    private val savedDuration: Ref.LongRef,
    private val totalRecordedTime: MutableStateFlow<Duration>,
    private val initialTime: Duration,
    private val getWriter: suspend (SW) -> W?,
) : suspend (T) -> Boolean {
    override suspend fun invoke(sample: T): Boolean {
        saveBackBuffer.emit(sample)

        // Outside forward recording, only the back buffer receives the sample.
        if (state.value != RecordingState.RECORDING_FORWARD) return true
        // With maxSamplesChunk 3, samples one to three fill the chunk and the fourth triggers the
        // save.
        if (saveForwardBuffer.size < maxSamplesChunk) {
            saveForwardBuffer.add(sample)
            return true
        }

        // Chunk is full: write it out, then start a new chunk with the current sample
        saveOrAppend(
            getSampleId,
            lastSavedId,
            logger,
            minSamplesToRecord,
            saveDispatcher,
            writeAction,
            currentWriter,
            context,
            initContext,
            totalSavedSamples,
            nominalSamplingRate,
            savedDuration,
            totalRecordedTime,
            initialTime,
            getWriter,
            saveForwardBuffer
        )

        // Clearing after the save keeps the chunk intact for saveOrAppend, and the overflowing
        // sample then begins the next chunk.
        saveForwardBuffer.clear()
        saveForwardBuffer.add(sample)
        return true
    }
}
