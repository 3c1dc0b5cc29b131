/*
 * Emits the size of each list from the source, one value per list; an empty list emits 0.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ItemCountFlow(private val source: Flow<List<*>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { collector.emit(it.size) }
    }
}
