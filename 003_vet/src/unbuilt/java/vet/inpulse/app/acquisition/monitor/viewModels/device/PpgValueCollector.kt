/*
 * Unwraps each BeatsPerMinute into its Float value and hands it to the downstream collector,
 * waiting for it before taking the next value.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class PpgValueCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<BeatsPerMinute> {
    override suspend fun emit(value: BeatsPerMinute) {
        downstream.emit(value.value)
    }
}
