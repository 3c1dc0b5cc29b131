/*
 * Turns each emitted string into an invalid-email flag and forwards it to the downstream
 * collector.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.EmailValidator

private class EmailInvalidCollector(
    private val downstream: FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Blank input is not treated as invalid, so an empty field does not raise the flag.
        downstream.emit(
            value = value.isNotBlank() && !EmailValidator.isValidEmail(value),
        )
    }
}
