/*
 * Maps each string from the upstream flow to whether it is blank, so text made only of whitespace
 * also counts as empty.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsBlankFlow(private val previous: Flow<String>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        previous.collect {
            collector.emit(it.isBlank())
        }
    }
}
