package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * DeviceInfo (miroza) carries no serializer of its own; this one is generated from its constructor.
 */
@Serializer(forClass = DeviceInfo::class)
internal object DeviceInfoSerializer

/**
 * Persists the bound device as JSON text under one preferences key, where an empty string stands
 * for no bound device.
 */
interface BoundDevicePreference {
    private fun getJson() = Json {
        encodeDefaults = true
    }

    val boundDevice: StateFlow<DeviceInfo?>

    fun bindDevice(device: DeviceInfo?)

    fun Preferences.getBoundDevice(): DeviceInfo? {
        // A missing or blank value means no device, so decoding is skipped rather than failing on
        // empty input.
        val raw = this[AppPreferencesKeys.boundDevice]?.let { if (it.isBlank()) null else it } ?: return null
        return getJson().decodeFromString(DeviceInfoSerializer.nullable, raw)
    }

    fun MutablePreferences.bindDevice(device: DeviceInfo?) {
        // Unbinding writes an empty string instead of removing the key, which the blank check on
        // read maps back to null.
        val raw = device?.let { getJson().encodeToString(DeviceInfoSerializer, it) } ?: ""
        this[AppPreferencesKeys.boundDevice] = raw
    }
}
