/*
 * Pops the navigator's current screen each time a deletion signal is collected from a flow.
 */
package vet.inpulse.app.registration.screens.records.ecg

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.FlowCollector

internal class EcgRecordDeletedCollector(
    private val navigator: Navigator
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        navigator.pop()
    }
}
