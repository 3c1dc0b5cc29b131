package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.NibpResultElement

/**
 * Converts each stored result list into models, keeping the list order; an empty list is
 * forwarded as an empty list.
 */
class NibpResultsCollector(
    private val downstream: FlowCollector<List<NibpResultElement>>
) : FlowCollector<List<NibpResultEntity>> {
    /**
     * Rows arrive already executed, so unlike the query collectors nothing is read from the
     * database here.
     */
    override suspend fun emit(value: List<NibpResultEntity>) {
        downstream.emit(value.map { it.toModel() })
    }
}
