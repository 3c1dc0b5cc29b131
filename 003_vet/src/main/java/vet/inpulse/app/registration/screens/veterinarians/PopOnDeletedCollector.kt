/*
 * Flow collector that ignores the Unit value and pops the navigator once for every emission it
 * receives.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.FlowCollector

internal class PopOnDeletedCollector(
    private val navigator: Navigator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navigator.pop()
    }
}
