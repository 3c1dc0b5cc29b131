package vet.inpulse.app.shared.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.locator.DeviceInfo

// Maps each preferences snapshot to the device currently bound in it.
internal class BoundDeviceFlow(private val flow: Flow<Preferences>, private val preferences: AppPreferences): Flow<DeviceInfo> {
    /**
     * Cold flow: nothing is read until collected, and every collector starts its own collection of
     * the upstream preferences flow.
     */
    override suspend fun collect(collector: FlowCollector<DeviceInfo>) {
        flow.collect(BoundDeviceFlowCollector(collector, preferences))
    }
}
