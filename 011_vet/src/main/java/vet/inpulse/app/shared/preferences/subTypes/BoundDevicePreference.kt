/*
 * Stores the bound device as one JSON string under a single preferences key. DeviceInfoSerializer
 * maps DeviceInfo to and from a serializable surrogate. The Preferences extension reads and
 * decodes that string, and the MutablePreferences extension encodes and writes it. No device is
 * written as an empty string, which reads back as null.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * DeviceInfo (miroza) carries no serializer of its own, and the plugin cannot generate one for a
 * class of another module; this one goes through a serializable copy of its fields, with the
 * device type stored by enum name.
 */
internal object DeviceInfoSerializer : KSerializer<DeviceInfo> {

    /**
     * Fields mirror DeviceInfo one to one; the three nullable ones default to null, so JSON
     * lacking them still decodes.
     */
    @Serializable
    private data class DeviceInfoSurrogate(
        val macAddress: String,
        val firmwareVersion: Int,
        val protocolVersion: Int,
        val deviceType: String,
        val serialNumber: String? = null,
        val friendlyName: String? = null,
        val batteryLevel: Int? = null,
    )

    /**
     * The surrogate's descriptor is reused, so the encoded shape is exactly the surrogate's
     * fields.
     */
    override val descriptor: SerialDescriptor = DeviceInfoSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: DeviceInfo) {
        encoder.encodeSerializableValue(
            DeviceInfoSurrogate.serializer(),
            DeviceInfoSurrogate(
                macAddress = value.macAddress,
                firmwareVersion = value.firmwareVersion,
                protocolVersion = value.protocolVersion,
                deviceType = value.deviceType.name,
                serialNumber = value.serialNumber,
                friendlyName = value.friendlyName,
                batteryLevel = value.batteryLevel,
            )
        )
    }

    override fun deserialize(decoder: Decoder): DeviceInfo {
        val surrogate = decoder.decodeSerializableValue(DeviceInfoSurrogate.serializer())
        // DeviceType.valueOf throws IllegalArgumentException when the stored name matches no
        // constant; nothing here catches it.
        return DeviceInfo(
            macAddress = surrogate.macAddress,
            firmwareVersion = surrogate.firmwareVersion,
            protocolVersion = surrogate.protocolVersion,
            deviceType = DeviceType.valueOf(surrogate.deviceType),
            serialNumber = surrogate.serialNumber,
            friendlyName = surrogate.friendlyName,
            batteryLevel = surrogate.batteryLevel,
        )
    }
}

interface BoundDevicePreference {
    /**
     * Builds a new Json on each call; encodeDefaults writes null optional fields explicitly, e.g.
     * "batteryLevel":null.
     */
    private fun getJson() = Json {
        encodeDefaults = true
    }

    val boundDevice: StateFlow<DeviceInfo?>

    fun bindDevice(device: DeviceInfo?)

    fun Preferences.getBoundDevice(): DeviceInfo? {
        // A missing key and a blank string, including the "" written for no device, both return
        // null before any decoding.
        val raw = this[AppPreferencesKeys.boundDevice]?.let { if (it.isBlank()) null else it } ?: return null
        // The nullable serializer also accepts a literal null; malformed JSON or an unknown device
        // type throws from here.
        return getJson().decodeFromString(DeviceInfoSerializer.nullable, raw)
    }

    fun MutablePreferences.bindDevice(device: DeviceInfo?) {
        // A null device writes "" rather than removing the key.
        val raw = device?.let { getJson().encodeToString(DeviceInfoSerializer, it) } ?: ""
        this[AppPreferencesKeys.boundDevice] = raw
    }
}
