/*
 * Turns each emitted string into a flag that is true when it is empty or whitespace, and forwards
 * that flag to the downstream collector.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector

private class EmailBlankCollector(
    private val downstream: FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(
            value = value.isBlank(),
        )
    }
}
