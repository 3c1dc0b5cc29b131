/*
 * Wraps an upstream Device flow so that collecting it sends each upstream value through
 * LocateDevicesIndefinitelyMapNotNullCollector, which converts devices and skips null results.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

class LocateDevicesIndefinitelyMapNotNullFlow(
    private val upstream: Flow<Device>,
    private val impl: DeviceLocatorServiceImpl
) : Flow<Device> {
    override suspend fun collect(collector: FlowCollector<Device>) {
        upstream.collect(LocateDevicesIndefinitelyMapNotNullCollector<Device>(collector, impl))
    }
}
