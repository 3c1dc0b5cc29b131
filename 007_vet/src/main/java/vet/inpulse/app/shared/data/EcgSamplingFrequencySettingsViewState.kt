/*
 * Holds the ECG sampling settings screen state: an advanced-mode flag plus the chosen rate for
 * each interface.
 */
package vet.inpulse.app.shared.data

data class EcgSamplingFrequencySettingsViewState(
    val advancedEcgSamplingFrequency: Boolean,
    val usbSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency,
    val bluetoothSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency,
    val wifiSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency,
)
