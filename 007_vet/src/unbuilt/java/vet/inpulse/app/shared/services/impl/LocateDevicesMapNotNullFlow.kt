/*
 * Collecting this flow collects the upstream through a LocateDevicesMapNotNullCollector that wraps
 * the caller's collector, so every collection restarts the upstream and shares one service and
 * bluetooth flow.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.miroza.core.device.types.Device

/**
 * Inner flow implementation that collects the upstream through the inner collector.
 */
internal class LocateDevicesMapNotNullFlow(
    private val upstream: Flow<Device>,
    private val service: DeviceLocatorServiceImpl,
    private val devicesToBeConvertedToBluetooth: MutableSharedFlow<Device>,
) : Flow<Device> {

    override suspend fun collect(collector: FlowCollector<Device>) {
        // Suspends until the upstream completes, and each conversion and emission runs in the
        // collecting coroutine.
        upstream.collect(
            LocateDevicesMapNotNullCollector(
                collector = collector,
                service = service,
                devicesToBeConvertedToBluetooth = devicesToBeConvertedToBluetooth,
            )
        )
    }
}
