package vet.inpulse.app.root.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.shared.utils.toUuidOrNull

/**
 * [FlowCollector] decorator that extracts an organization [Uuid] (when the emitted root state
 * carries one) and forwards it to [downstream].
 *
 * Only a [RootViewState.Authenticated.AccessSelected] whose selected access is an
 * [AccessOption.Organization] with an id that parses as a uuid yields a value; any other
 * state is forwarded as null.
 */
internal class SelectedOrganizationUuidCollector(
    private val downstream: FlowCollector<Uuid?>,
) : FlowCollector<RootViewState> {
    override suspend fun emit(value: RootViewState) {
        // Any non-organization state, or an id that fails to parse, collapses to null.
        val organizationId = (value as? RootViewState.Authenticated.AccessSelected)
            ?.selected
            ?.let { it as? AccessOption.Organization }
            ?.id
            ?.toUuidOrNull()
        // Null is still emitted, so downstream sees the organization being deselected.
        downstream.emit(organizationId)
    }
}
