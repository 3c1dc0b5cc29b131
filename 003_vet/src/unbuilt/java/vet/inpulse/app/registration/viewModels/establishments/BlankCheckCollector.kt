package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits, for each string of the underlying [Flow], whether it is blank.
 */
class BlankCheckFlow(
    private val source: Flow<String>
) : Flow<Boolean> {
    /**
     * Cold flow: each collect starts a fresh collection of the source, mapping every string
     * through the collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BlankCheckCollector(collector))
    }
}
