/*
 * Fits the shape of a flow catch handler. If the service finds a legacy Incardio among the found
 * devices, it waits five seconds. It ignores the cause and never rethrows it.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device
import kotlin.time.Duration.Companion.seconds

private class LegacyIncardioCatchHandler(private val devicesFound: Set<Device>,
                                  private val service: DesktopDeviceLocatorService
){
    suspend operator fun invoke(collector: FlowCollector<*>, cause: Throwable) {
        if(devicesFound.anyLegacyIncardioFound(service)) {
            delay(5.seconds)
        }
    }
}
