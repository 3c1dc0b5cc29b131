/*
 * Works out whether the form fields differ from the stored record and emits that flag to the
 * collector.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.model.NibpRecord

class HasChangesCombiner(private val viewModel: NibpRecordProfileViewModel) :
    suspend (FlowCollector<Boolean>, Array<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean>, values: Array<Any?>) {
        // The first combined value is the stored record; when it is null, createEmpty() is used,
        // so a new record is compared against an empty one.
        val originalEntity = (values[0] as NibpRecord?) ?: viewModel.createEmpty()
        val changedEntity = viewModel.createEntityFromFields()
        // Both sides pass through withIgnoredFields with changedEntity as the third argument, so
        // they are compared in the same adjusted form.
        val entitiesAreEqual =
            withIgnoredFields(
                originalEntity,
                viewModel,
                changedEntity
            ) == withIgnoredFields(changedEntity, viewModel, changedEntity)
        // Emits true when the two adjusted records differ.
        collector.emit(!entitiesAreEqual)
    }
}
