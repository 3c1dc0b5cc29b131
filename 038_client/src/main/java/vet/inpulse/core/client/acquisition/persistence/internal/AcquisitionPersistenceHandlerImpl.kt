/*
 * Exposes recording state and total recorded time as read-only flows that its creator supplies.
 * Each control call becomes a command emitted on a shared flow, and whatever collects that flow
 * does the actual work.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.time.Duration

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.RecordingState

internal class AcquisitionPersistenceHandlerImpl(
    override val recordingState: StateFlow<RecordingState>,
    override val totalRecordedTime: StateFlow<Duration>,
    private val recordCommandsStream: MutableSharedFlow<AcquisitionPersistenceCommand>,
) : AcquisitionPersistenceHandler {

    override fun saveBack() {
        // tryEmit never suspends, so callers need not run in a coroutine; if the flow cannot take
        // the value without waiting, it returns false instead.
        recordCommandsStream.tryEmit(AcquisitionPersistenceCommand.SaveBack)
    }

    override fun startRecording() {
        recordCommandsStream.tryEmit(AcquisitionPersistenceCommand.StartRecording)
    }

    override fun stopRecording() {
        recordCommandsStream.tryEmit(AcquisitionPersistenceCommand.StopRecording)
    }

    override fun finish() {
        recordCommandsStream.tryEmit(AcquisitionPersistenceCommand.Finish)
    }
}
