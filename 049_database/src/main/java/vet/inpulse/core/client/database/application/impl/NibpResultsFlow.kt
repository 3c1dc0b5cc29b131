/*
 * Wraps a flow of NibpResultEntity lists as a flow of NibpResultElement lists. Each collect call
 * subscribes to the source through a fresh NibpResultsCollector around the caller's collector.
 */
package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.models.model.NibpResultElement

class NibpResultsFlow(
    private val source: Flow<List<NibpResultEntity>>
) : Flow<List<NibpResultElement>> {

    override suspend fun collect(collector: FlowCollector<List<NibpResultElement>>) {
        source.collect(NibpResultsCollector(collector))
    }
}
