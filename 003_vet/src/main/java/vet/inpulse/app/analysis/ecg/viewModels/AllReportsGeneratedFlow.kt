package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a boolean for each received report list, indicating if all reports are generated or not
 */
class AllReportsGeneratedFlow<T>(private val upstream: Flow<List<T>>) :
    Flow<Boolean> {

    /**
     * Collection is cold and one-to-one: every upstream list yields exactly one Boolean,
     * duplicates included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AllReportsGeneratedFlowCollector<List<T>>(collector))
    }
}
