/*
 * Passes on only the GotIpv4 wifi events among collected values.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.WifiEvent

class WifiGotIpv4Collector<T>(
    private val downstream: FlowCollector<WifiEvent>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) = with(value) {
        // The is check smart-casts the value so it can be emitted as a WifiEvent; any other value
        // is dropped.
        if (this is WifiEvent.GotIpv4) downstream.emit(this)
    }
}
