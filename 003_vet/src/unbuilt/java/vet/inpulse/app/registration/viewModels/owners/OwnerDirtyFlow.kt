/*
 * Whenever any given flow emits, rebuilds an owner from the view model's fields and compares it
 * with the first flow's latest owner.
 */
package vet.inpulse.app.registration.viewModels.owners

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

import vet.inpulse.core.models.model.Owner

/** Emits whether the entered fields differ from the stored owner (or an empty one). */
internal class OwnerDirtyFlow(
    private val flows: Array<Flow<Any?>>,
    private val viewModel: OwnerProfileViewModel,
    private val id: Uuid
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        combine(*flows) {
            // A null first value falls back to an empty owner built for this id.
            val original = it[0] as Owner? ?: viewModel.createEmpty(Owner, id)
            val current = viewModel.createEntityFromFields()
            // Both sides pass through withIgnoredFields before they are compared.
            viewModel.withIgnoredFields(original) != viewModel.withIgnoredFields(current)
        }.collect { collector.emit(it) }
    }
}
