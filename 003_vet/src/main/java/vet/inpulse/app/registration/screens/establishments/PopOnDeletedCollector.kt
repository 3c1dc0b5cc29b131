/*
 * Pops one screen off the navigator for each Unit emitted on the collected flow, whatever the
 * value is.
 */
package vet.inpulse.app.registration.screens.establishments

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.FlowCollector

private class PopOnDeletedCollector(
    private val navigator: Navigator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navigator.pop()
    }
}
