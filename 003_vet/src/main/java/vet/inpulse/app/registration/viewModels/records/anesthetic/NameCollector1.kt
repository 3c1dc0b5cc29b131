/*
 * Adapts a string collector to accept nullable veterinarians, forwarding one name per value
 * received.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Veterinarian

internal class NameCollector1(private val collector: FlowCollector<String>) : FlowCollector<Veterinarian?> {
    override suspend fun emit(value: Veterinarian?) {
        // A null veterinarian is sent as an empty string, so downstream never receives null.
        collector.emit(value = value?.name ?: "")
    }
}
