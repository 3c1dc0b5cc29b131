/*
 * Turns each record id from an upstream flow into that record's drug infusion list and passes it
 * downstream. Loading goes through the view model's database, and failures are reported through
 * its notifications.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.DrugInfusionElement

@OptIn(ExperimentalUuidApi::class)
class DrugInfusionsMapCollector(
    private val downstream: FlowCollector<List<DrugInfusionElement>>,
    private val model: MonitorDrugInfusionsListViewModel
): FlowCollector<Uuid?> {
    override suspend fun emit(value: Uuid?) {

        // A null record id maps to an empty list; a failed load notifies and emits what was collected.
        val infusions: List<DrugInfusionElement> = if(value == null) emptyList() else {
            val result = mutableListOf<DrugInfusionElement>()
            model.database.loadDrugInfusions(value).onSuccess { result.addAll(it) }.onFailure { model.emitNotification(MonitorDrugInfusionsListNotification.FailedToLoadMonitorDrugInfusions) }
            result
        }

        // Every upstream value leads to exactly one downstream list, even when loading fails.
        downstream.emit(infusions)
    }
}
