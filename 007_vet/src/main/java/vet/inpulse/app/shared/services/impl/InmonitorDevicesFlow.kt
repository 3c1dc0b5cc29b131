/*
 * Turns a stream of booleans into device lists: true gives one virtual device paired with a fixed
 * number, and false gives an empty list.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.locator.DeviceAndTime

internal class InmonitorDevicesFlow(
    private val source: Flow<Boolean>,
) : Flow<List<DeviceAndTime>> {
    /**
     * Each collection starts a new collection of the source, and every boolean is mapped on its
     * own, so nothing is kept between values or collections.
     */
    override suspend fun collect(collector: FlowCollector<List<DeviceAndTime>>) {
        source.map {
            if (it) {
                listOf(
                    DeviceAndTime(
                        VirtualDevices.inmonitorV2(),
                        12389,
                    ),
                )
            } else {
                emptyList()
            }
        }.collect(collector)
    }
}
