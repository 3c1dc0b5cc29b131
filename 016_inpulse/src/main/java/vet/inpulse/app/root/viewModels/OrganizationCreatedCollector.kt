/*
 * Forwards each organization id emitted by a collected flow to the view model's
 * onNewOrganizationCreated handler, in emission order.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class OrganizationCreatedCollector(private val viewModel: RootViewModel) :
    FlowCollector<Uuid> {
    override suspend fun emit(newOrgId: Uuid) {
        viewModel.onNewOrganizationCreated(newOrgId)
    }
}
