/*
 * Declares an observable on/off switch for using a fake device, and a builder of fake
 * located-device flows.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.miroza.core.locator.DeviceAndTime

interface FakeDeviceLocator {
    val useFakeDevice: StateFlow<Boolean>

    fun useFakeDevice(use: Boolean)
    fun prepareFakeDeviceLocating(): Flow<List<DeviceAndTime>>
}
