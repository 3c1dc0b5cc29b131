/*
 * Reports whether the drug infusion form has unsaved edits, recomputing each time any combined
 * flow emits.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

import vet.inpulse.core.models.model.DrugInfusionElement

internal class DrugInfusionChangedFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: MonitorDrugInfusionProfileViewModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // True while the edited fields differ from the stored element (or an empty one).
        combine(*flows) { values ->
            val original = values[0] as DrugInfusionElement? ?: viewModel.createEmpty()
            // The edited values are read from the view model, not from the combined values.
            val current = viewModel.createEntityFromFields()
            original != current
        }.collect(collector)
    }
}
