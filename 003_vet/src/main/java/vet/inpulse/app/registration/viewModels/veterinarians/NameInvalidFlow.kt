/*
 * Emits true for each source string that is empty or whitespace-only, for example "  " gives true
 * and "x" false.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NameInvalidFlow(private val source: Flow<String>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it.isBlank()) }
    }
}
