package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.FlowCollector

// Wraps each "name is empty" flag in a validation state.
class ValidationStateCollector<T>(
    private val downstream: FlowCollector<EstablishmentProfileValidationState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast fails at emit time if the source yields anything but a Boolean.
        downstream.emit(EstablishmentProfileValidationState(value as Boolean))
    }
}
