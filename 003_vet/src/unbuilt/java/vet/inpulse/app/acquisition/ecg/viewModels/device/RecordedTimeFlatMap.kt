package vet.inpulse.app.acquisition.ecg.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

/**
 * Flat-map step that turns the handler's recorded-time flow into display text.
 */
class RecordedTimeFlatMap {

    /**
     * Maps the persistence handler's total recorded time to a string.
     * If the handler is null or the total recorded time is not available,
     * it defaults to "00:00".
     */
    suspend operator fun FlowCollector<String>.invoke(
        handler: vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler?
    ) = emitAll(handler?.totalRecordedTime?.let {
        // A handler whose total recorded time is null falls back to the same "00:00" as a missing
        // handler.
        TotalEcgRecordedTimeMap(it)
    } ?: MutableStateFlow("00:00"))
}
