/*
 * Forwards each BeatsPerMinute to the wrapped Int collector as its inner value, suspending until
 * the downstream emit returns.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class EcgBpmMapCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<BeatsPerMinute> {
    override suspend fun emit(value: BeatsPerMinute) {
        downstream.emit(value.value)
    }
}
