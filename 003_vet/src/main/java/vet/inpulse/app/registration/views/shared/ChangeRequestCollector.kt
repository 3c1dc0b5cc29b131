/*
 * Wraps a no-argument callback as a flow collector of Unit, so each value collected from the flow
 * runs the callback once.
 */
package vet.inpulse.app.registration.views.shared

import kotlinx.coroutines.flow.FlowCollector

internal class ChangeRequestCollector(private val onChangeRequest: () -> Unit) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = onChangeRequest()
}
