/*
 * Declares the contract shared by persistence handlers: observable recording state and elapsed
 * time, plus save-back, recording and finishing commands.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

interface AcquisitionPersistenceHandler {
    // Common observable state for all handlers
    val recordingState: StateFlow<RecordingState>
    val totalRecordedTime: StateFlow<Duration>

    fun saveBack()
    fun startRecording()
    fun stopRecording()

    fun finish()
}
