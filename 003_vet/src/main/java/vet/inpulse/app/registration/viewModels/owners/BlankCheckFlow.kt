/*
 * Maps each string from the source flow to whether it is blank, emitting one Boolean per upstream
 * value.
 */
package vet.inpulse.app.registration.viewModels.owners

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlankCheckFlow(
    private val source: Flow<String>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { value ->
            collector.emit(value.isBlank())
        }
    }
}
