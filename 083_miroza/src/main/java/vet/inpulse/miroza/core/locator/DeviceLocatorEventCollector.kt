/*
 * Keeps one event set per scanner and forwards the whole map downstream only when a set actually
 * changes, so duplicate adds and removals of absent events emit nothing.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.io.IOOperator

internal class DeviceLocatorEventCollector(
    private val events: Map<IOOperator.Interface, MutableSet<InterfaceScannerEvent>>,
    private val flow: FlowCollector<Map<IOOperator.Interface, Set<InterfaceScannerEvent>>>
) : FlowCollector<InterfaceScannerEvent> {
    override suspend fun emit(value: InterfaceScannerEvent) {
        if (value is InterfaceScannerEvent.NegativeEvent) {
            // getValue throws for a scanner that has no entry in the map.
            if (events.getValue(value.scanner).remove(value.negatedEvent)) flow.emit(events)
        } else {
            if (events.getValue(value.scanner).add(value)) flow.emit(events)
        }
    }
}
