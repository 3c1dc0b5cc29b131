/*
 * Merges several flows of located-device lists into one flow of a single flattened list, and logs
 * each merged list through the service logger at info level.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import vet.inpulse.miroza.core.locator.DeviceAndTime

private class CombinedDeviceFlow(
    private val flows: Array<Flow<List<DeviceAndTime>>>,
    private val service: DeviceLocatorServiceImpl
) : Flow<List<DeviceAndTime>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceAndTime>>) {
        // The combine call emits nothing until every flow has produced a value; after that it
        // emits again on each new value from any flow, using the latest list of each.
        combine(*flows) { values ->
            val fullList =
                values.toList().flatten()
            service.logger.i { locatedDevicesLogMessage(fullList) }
            fullList
        }.collect(collector)
    }
}
