/*
 * Maps a Boolean flow into DeviceAndTime lists by collecting upstream through
 * LocateFakeDeviceFlowMapCollector, emitting one list per upstream value.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.locator.DeviceAndTime

class LocateFakeDeviceFlowMap(private val upstream: Flow<Boolean>) : Flow<List<DeviceAndTime>> {
    override suspend fun collect(collector: FlowCollector<List<DeviceAndTime>>) {
        upstream.collect(LocateFakeDeviceFlowMapCollector<Boolean>(collector))
    }
}
