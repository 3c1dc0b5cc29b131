/*
 * Maps each drug item from the source to its id, emitting once per source value, nulls included.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.DrugItem

internal class DrugItemIdFlow(
    private val source: Flow<DrugItem?>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // A Single yields its drug's id, a Combined its own id, and null yields null.
        source.collect { drugItem ->
            val id = when (drugItem) {
                is DrugItem.Single -> drugItem.drug.id
                is DrugItem.Combined -> drugItem.id
                else -> null
            }
            collector.emit(id)
        }
    }
}
