/*
 * Maps each collected value to whether it is blank and emits that Boolean downstream.
 */
package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.FlowCollector

class BlankCheckCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be strings, and whitespace-only strings count as blank.
        @Suppress("UNCHECKED_CAST") downstream.emit((value as String).isBlank())
    }
}
