/*
 * Turns each drug-infusion query it receives into a list of models and passes that list on to a
 * wrapped downstream collector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.DrugInfusionElement

internal class DrugInfusionListCollector(
    private val collector: FlowCollector<List<DrugInfusionElement>>
) : FlowCollector<Query<DrugInfusionEntity>> {
    /**
     * The query runs synchronously on the collecting coroutine every time one arrives, and an
     * empty result is still forwarded as an empty list.
     */
    override suspend fun emit(value: Query<DrugInfusionEntity>) = with(collector) {
        emit(
            value.executeAsList()
                .map { it.toModel() }
        )
    }
}
