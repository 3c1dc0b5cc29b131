/*
 * Stores the list of remembered devices as one JSON string under a single preferences key. The
 * extension members run inside a preferences edit, and each one reads, changes and rewrites the
 * whole list. Implementers expose the list as a StateFlow and add or remove entries.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

/**
 * Entries saved by an older or newer version may carry fields this one lacks; they are skipped.
 */
private val knownDevicesJson = Json { ignoreUnknownKeys = true }

interface KnownDevicesPreference {
    fun getKnownDevices(): StateFlow<List<KnownDeviceInfo>>
    fun rememberDevice(info: KnownDeviceInfo)
    fun forgetDevice(macAddress: String)

    /**
     * A missing, blank or undecodable value gives an empty list, so a corrupt entry is dropped
     * quietly instead of throwing.
     */
    val Preferences.knownDevices: List<KnownDeviceInfo>
        get() = this[AppPreferencesKeys.knownDevices]
            ?.takeIf { it.isNotBlank() }
            ?.let { jsonString ->
                runCatching {
                    knownDevicesJson.decodeFromString<List<KnownDeviceInfo>>(jsonString)
                }.getOrDefault(emptyList())
            }
            ?: emptyList()

    fun MutablePreferences.rememberDevice(info: KnownDeviceInfo) {
        val current = knownDevices
        // The given device goes first, replacing any older entry with the same MAC address
        val deduped = listOf(info) + current.filterNot { it.macAddress == info.macAddress }
        // Caps the list at MAX_KNOWN_DEVICES. The newest device is first, so the oldest entries
        // fall off: with 20 stored, a new MAC drops the last one.
        val limited = deduped.take(MAX_KNOWN_DEVICES)
        this[AppPreferencesKeys.knownDevices] =
            knownDevicesJson.encodeToString(limited)
    }

    fun MutablePreferences.forgetDevice(macAddress: String) {
        // An unknown MAC leaves the list unchanged but still rewrites it, so an unreadable value
        // becomes an empty array.
        val remaining = knownDevices.filterNot { it.macAddress == macAddress }
        this[AppPreferencesKeys.knownDevices] =
            knownDevicesJson.encodeToString(remaining)
    }

    companion object {
        const val MAX_KNOWN_DEVICES = 20
    }
}
