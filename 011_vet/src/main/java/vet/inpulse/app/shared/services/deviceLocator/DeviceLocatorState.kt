/*
 * Defines the two states a device locator reports: idle or active.
 */
package vet.inpulse.app.shared.services.deviceLocator

sealed interface DeviceLocatorState {
    data object Idle : DeviceLocatorState
    data object Active : DeviceLocatorState
}
