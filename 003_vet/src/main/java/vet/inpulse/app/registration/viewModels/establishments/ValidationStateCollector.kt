/*
 * Turns a Boolean flow into a flow of EstablishmentProfileValidationState, wrapping each value.
 */
package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValidationStateFlow(
    private val source: Flow<Boolean>
) : Flow<EstablishmentProfileValidationState> {
    override suspend fun collect(collector: FlowCollector<EstablishmentProfileValidationState>) {
        // Nothing runs until collected, and each collection collects the source again.
        source.collect(ValidationStateCollector(collector))
    }
}
