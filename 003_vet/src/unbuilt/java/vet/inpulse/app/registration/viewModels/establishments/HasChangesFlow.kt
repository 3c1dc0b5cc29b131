/*
 * Emits whether the establishment form differs from its starting value. Each time any of the
 * combined flows emits, it rebuilds the entity from the fields and compares it with the first
 * flow's value, ignoring some fields.
 */
package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import vet.inpulse.core.models.model.Establishment

internal class HasChangesFlow(
    private val flows: Array<Flow<*>>,
    private val viewModel: EstablishmentProfileViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        combine(*flows) {
            // A null establishment is compared against an empty one instead.
            val before = it[0] as Establishment? ?: viewModel.createEmpty()
            val after = viewModel.createEntityFromFields()
            before.withIgnoredFields() != after.withIgnoredFields()
        }.collect(collector)
    }
}
