/*
 * Maps each source string to true only when it is non-blank and EmailValidator rejects it. Blank
 * or whitespace-only strings emit false.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.EmailValidator

class EmailInvalidFlow(private val source: Flow<String>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(if (it.isBlank()) false else !EmailValidator.isValidEmail(it)) }
    }
}
