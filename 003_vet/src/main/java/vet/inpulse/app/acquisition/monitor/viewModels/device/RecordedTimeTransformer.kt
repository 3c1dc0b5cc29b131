/*
 * Feeds recorded-time strings into the given collector, taken from the handler's total recorded
 * time when both are present.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler

internal class RecordedTimeTransformer{
    suspend operator fun invoke(
        collector: FlowCollector<String>,
        handler: AcquisitionPersistenceHandler?
    ) {
        // Without a handler the recorded time stays at zero
        val flow = handler?.totalRecordedTime?.let { TotalRecordedTimeFlow(it) } ?: MutableStateFlow(
            "00:00"
        )
        // Collecting a StateFlow never completes, so in the fallback case this call suspends until
        // it is cancelled.
        collector.emitAll(flow)
    }
}
