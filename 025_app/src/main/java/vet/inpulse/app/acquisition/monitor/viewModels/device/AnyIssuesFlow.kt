package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState

/** Maps the full alert state down to "are there any issues". */
internal class AnyIssuesFlow(private val source: Flow<AcquisitionAlertState>) : Flow<Boolean> {

	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Emits every source update, including repeats of the same anyIssues value, and has no
		// buffering of its own.
		source.collect { collector.emit(it.anyIssues) }
	}
}
