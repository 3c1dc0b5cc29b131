/*
 * Cold flow of organisation UUIDs: each collect starts a fresh upstream collection and maps every
 * state through AccessUuidCollector.
 */
package vet.inpulse.app.root.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccessUuidFlow(
    private val upstream: Flow<RootViewState>
) : Flow<Uuid?> {
    override suspend fun collect(collector: FlowCollector<Uuid?>) {
        upstream.collect(AccessUuidCollector(collector))
    }
}
