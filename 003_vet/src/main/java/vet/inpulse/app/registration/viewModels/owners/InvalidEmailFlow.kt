package vet.inpulse.app.registration.viewModels.owners

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.utils.EmailValidator

class InvalidEmailFlow(private val source: Flow<String>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Validation runs on every emitted value, so a partly typed address reads as invalid until
        // it matches.
        source.collect { value ->
            // A blank e-mail is allowed; only a non-blank malformed one is invalid.
            collector.emit(value.isNotBlank() && !EmailValidator.isValidEmail(value))
        }
    }
}
