/*
 * Acts as a map over a flow of record ids. Collecting it collects the source and converts each id
 * with a new DrugInfusionsMapCollector.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.DrugInfusionElement

@OptIn(ExperimentalUuidApi::class)
class DrugInfusionsMapFlow(
    private val source: Flow<Uuid?>,
    private val model: MonitorDrugInfusionsListViewModel
): Flow<List<DrugInfusionElement>> {
    override suspend fun collect(collector: FlowCollector<List<DrugInfusionElement>>) {
        // The flow is cold, so each collect call restarts the source.
        source.collect(DrugInfusionsMapCollector(collector, model))
    }
}
