/*
 * Emits whether the record being edited differs from the stored one: whenever any input flow
 * emits, it rebuilds a record from the view model and compares it with the first flow's latest
 * value.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import vet.inpulse.core.models.model.EcgRecord

class HasChangesFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: EcgRecordProfileViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Only the first combined value is destructured and must be an EcgRecord or null, or the
        // cast below throws; the other flows just trigger recomputation, and nothing is emitted
        // until every flow has produced a value.
        combine(*flows) { (entity) ->
            // if entity == null compare against an empty record
            val oldRecord = (entity as EcgRecord?) ?: viewModel.createEmpty()
            val newRecord = viewModel.createEntityFromFields()
            // Both sides get withIgnoredFields with newRecord as the second argument, so they are
            // treated alike before comparing.
            val oldRecordFixed = oldRecord.withIgnoredFields(viewModel, newRecord)
            val newRecordFixed = newRecord.withIgnoredFields(viewModel, newRecord)
            // != calls equals, so the result depends on how EcgRecord defines equality.
            val hasChanges = oldRecordFixed != newRecordFixed
            collector.emit(hasChanges)
        }.collect()
    }
}
