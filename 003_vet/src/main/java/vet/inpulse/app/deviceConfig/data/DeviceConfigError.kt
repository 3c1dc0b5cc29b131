/*
 * Closed set of device-configuration failures, with one case for a failed friendly-name setting.
 */
package vet.inpulse.app.deviceConfig.data

sealed interface DeviceConfigError {
    data object FailedToConfigFriendlyName : DeviceConfigError
}
