/*
 * Forwards the handler's recording state into the receiving collector, or a constant IDLE state
 * when there is no handler.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.RecordingState

internal suspend fun FlowCollector<RecordingState>.recordingStateTransform(
    handler: AcquisitionPersistenceHandler?
) {
    // Without a handler the state stays idle.
    val flow = handler?.recordingState ?: MutableStateFlow(RecordingState.IDLE)
    // A MutableStateFlow never completes, so with no handler this call emits IDLE and then
    // suspends indefinitely.
    emitAll(flow)
}
