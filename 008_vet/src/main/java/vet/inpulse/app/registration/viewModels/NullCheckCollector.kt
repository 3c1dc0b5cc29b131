package vet.inpulse.app.registration.viewModels

import kotlinx.coroutines.flow.FlowCollector

// Forwards whether each emitted value is present.
class NullCheckCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    /**
     * Emits true for any non-null value and false for null, so downstream sees one Boolean per
     * upstream emission.
     */
    override suspend fun emit(value: T) {
        downstream.emit(value != null)
    }
}
