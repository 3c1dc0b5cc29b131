/*
 * Declares the ECG sampling frequency settings: an "advanced" on/off flag and one chosen frequency
 * for each connection type (USB, Bluetooth, Wi‑Fi). Implementers expose each setting as a
 * StateFlow and provide a setter for it. The default extension methods read and write the raw
 * values in DataStore Preferences. A frequency is stored as its numeric frequency and rebuilt into
 * a DeviceInterfaceSamplingFrequency on read. When a key is absent or the stored value is not
 * recognised, the read falls back to that interface's maxSamplingFrequency.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.data.DeviceInterface
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

interface EcgSamplingFrequencyPreference {

    val advancedEcgSamplingFrequency: StateFlow<Boolean>

    val usbSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency>

    val bluetoothSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency>

    val wifiSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency>

    fun setAdvancedEcgSamplingFrequency(advancedEcgSamplingFrequency: Boolean)

    fun setUsbSelectedSamplingFrequency(usbSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency)

    fun setBluetoothSelectedSamplingFrequency(bluetoothSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency)

    fun setWifiSelectedSamplingFrequency(wifiSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency)

    /**
     * A missing key reads as false, so advanced selection stays off until true is stored.
     */
    fun Preferences.getAdvancedEcgSamplingFrequency(): Boolean = this[AppPreferencesKeys.advancedEcgSamplingFrequency] ?: false

    /**
     * The let runs only when the key is present, and if fromFrequency then returns null the elvis
     * also falls through to the USB maximum.
     */
    fun Preferences.getUsbSelectedSamplingFrequency(): DeviceInterfaceSamplingFrequency {
        // Get the sampling rate and default if unavailable or an invalid value
        return this[AppPreferencesKeys.usbSelectedSamplingFrequency]
            ?.let { samplingFrequency ->
                DeviceInterfaceSamplingFrequency.fromFrequency(samplingFrequency)
            }
            ?: DeviceInterface.Usb.maxSamplingFrequency
    }

    /**
     * This is the same lookup as the USB reader, but it falls back to the Bluetooth maximum, so
     * each interface has its own default.
     */
    fun Preferences.getBluetoothSelectedSamplingFrequency(): DeviceInterfaceSamplingFrequency {
        // Get the sampling rate and default if unavailable or an invalid value
        return this[AppPreferencesKeys.bluetoothSelectedSamplingFrequency]
            ?.let { samplingFrequency ->
                DeviceInterfaceSamplingFrequency.fromFrequency(samplingFrequency)
            }
            ?: DeviceInterface.Bluetooth.maxSamplingFrequency
    }

    fun Preferences.getWifiSelectedSamplingFrequency(): DeviceInterfaceSamplingFrequency {
        // Get the sampling rate and default if unavailable or an invalid value
        return this[AppPreferencesKeys.wifiSelectedSamplingFrequency]
            ?.let { samplingFrequency ->
                DeviceInterfaceSamplingFrequency.fromFrequency(samplingFrequency)
            }
            ?: DeviceInterface.Wifi.maxSamplingFrequency
    }

    /**
     * These writers only change the given MutablePreferences object and persist nothing on their
     * own.
     */
    fun MutablePreferences.setAdvancedEcgSamplingFrequency(advancedEcgSamplingFrequency: Boolean) {
        this[AppPreferencesKeys.advancedEcgSamplingFrequency] = advancedEcgSamplingFrequency
    }

    fun MutablePreferences.setUsbSelectedSamplingFrequency(usbSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        // Only the raw frequency is stored, so reading it back depends on fromFrequency
        // recognising that value; otherwise the read returns the USB maximum.
        this[AppPreferencesKeys.usbSelectedSamplingFrequency] = usbSelectedSamplingFrequency.frequency
    }

    fun MutablePreferences.setBluetoothSelectedSamplingFrequency(bluetoothSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        this[AppPreferencesKeys.bluetoothSelectedSamplingFrequency] = bluetoothSelectedSamplingFrequency.frequency
    }

    fun MutablePreferences.setWifiSelectedSamplingFrequency(wifiSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        this[AppPreferencesKeys.wifiSelectedSamplingFrequency] = wifiSelectedSamplingFrequency.frequency
    }
}
