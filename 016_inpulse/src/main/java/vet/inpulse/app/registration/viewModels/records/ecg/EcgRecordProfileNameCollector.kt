/*
 * Maps each emitted value to a veterinarian's name and forwards it to the downstream string
 * collector.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.Veterinarian

@Suppress("UNCHECKED_CAST")
internal class EcgRecordProfileNameCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null value yields an empty string rather than being skipped.
        downstream.emit((value as Veterinarian?)?.name ?: "")
    }

}
