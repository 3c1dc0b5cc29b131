/*
 * Maps each emitted set of record references to a Boolean reporting whether the given id is
 * present.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.acquisition.data.RecordRef

class RecordIdMatchCollector<T>(private val downstream: FlowCollector<Boolean>, private val id: Uuid) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val records = value as Set<RecordRef>
        // An empty set yields false, and the first matching id stops the scan.
        val result = records.any { it.recordId == id }
        downstream.emit(result)
    }
}
