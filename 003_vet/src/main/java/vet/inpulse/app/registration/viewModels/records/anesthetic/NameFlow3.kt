/*
 * Turns a flow of nullable veterinarians into a flow of their names; nothing runs until
 * collection.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Veterinarian

internal class NameFlow3(private val upstream: Flow<Veterinarian?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect call wraps the caller's collector in a new adapter and subscribes upstream
        // again.
        upstream.collect(collector = NameCollector3(collector = collector))
    }
}
