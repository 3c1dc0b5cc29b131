package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

/**
 * Flat-map step that keeps a recording-state flow alive even before a persistence handler exists.
 */
class RecordingStateFlatMap {
    /**
     * Emits the persistence handler's recording state, or IDLE when there is no handler.
     */
    suspend operator fun FlowCollector<vet.inpulse.core.client.acquisition.persistence.RecordingState>.invoke(
        handler: vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler?
    ) = emitAll(
        handler?.recordingState ?: MutableStateFlow(
            vet.inpulse.core.client.acquisition.persistence.RecordingState.IDLE
        )
    )
}
