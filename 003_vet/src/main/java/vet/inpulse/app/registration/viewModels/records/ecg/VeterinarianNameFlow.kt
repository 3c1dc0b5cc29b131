/*
 * Maps a stream of optional veterinarians to their names, one string per upstream item,
 * re-collecting the source for each collector.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Veterinarian

class VeterinarianNameFlow(private val source: Flow<Veterinarian?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { vet ->
            collector.emit(vet?.name.orEmpty())
        }
    }
}
