package vet.inpulse.app.registration.viewModels.records

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.acquisition.data.RecordRef

/**
 * Emits whether the set of record refs contains a ref to the record with [id].
 */
private class RecordMatchCollector<T>(private val collector: FlowCollector<Boolean>, private val id: Uuid): FlowCollector<T> {
	override suspend fun emit(value: T) {
		// Values that are not sets throw; element types are not checked because of erasure.
		value as Set<RecordRef>

		// An empty set emits false; duplicates do not change the result.
		collector.emit(value.any { it.recordId == id })
	}
}
