/*
 * Forwards each preferences snapshot downstream as the device that AppPreferences.getBoundDevice
 * returns for it, one emission per snapshot.
 */
package vet.inpulse.app.shared.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.locator.DeviceInfo

internal class BoundDeviceFlowCollector(private val collector: FlowCollector<DeviceInfo>, private val preferences: AppPreferences) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(preferences.getBoundDevice(value))
    }
}
