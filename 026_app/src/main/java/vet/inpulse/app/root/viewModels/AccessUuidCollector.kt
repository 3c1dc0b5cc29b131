/*
 * Maps each root view state to the UUID of the selected organisation access and emits null for any
 * other state or selection, so downstream gets one value per upstream state.
 */
package vet.inpulse.app.root.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.shared.utils.toUuidOrNull

internal class AccessUuidCollector(
    private val collector: FlowCollector<Uuid?>
) : FlowCollector<RootViewState> {
    override suspend fun emit(value: RootViewState) {
        val organisationUuid =
            (value as? RootViewState.Authenticated.AccessSelected)?.selected as? AccessOption.Organization

        collector.emit(organisationUuid?.id?.toUuidOrNull())
    }
}
