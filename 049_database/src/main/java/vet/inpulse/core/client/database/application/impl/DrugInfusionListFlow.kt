/*
 * Adapts a flow of drug-infusion queries into a flow of model lists by wrapping the downstream
 * collector in DrugInfusionListCollector when collection starts.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.models.model.DrugInfusionElement

internal class DrugInfusionListFlow(
    private val upstream: Flow<Query<DrugInfusionEntity>>
) : Flow<List<DrugInfusionElement>> {
    /**
     * Nothing runs until this is collected, and each collection subscribes to the upstream flow
     * again.
     */
    override suspend fun collect(collector: FlowCollector<List<DrugInfusionElement>>) {
        upstream.collect(
            DrugInfusionListCollector(
                collector
            )
        )
    }
}
