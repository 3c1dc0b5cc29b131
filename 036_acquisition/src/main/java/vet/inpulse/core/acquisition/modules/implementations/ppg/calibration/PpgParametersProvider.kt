package vet.inpulse.core.acquisition.modules.implementations.ppg.calibration

import kotlinx.serialization.json.Json
import okio.BufferedSource
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters

/**
 * Source of the PPG calibration parameters for a device type and firmware version.
 */
interface PpgParametersProvider {
    /**
     * Brings the parameters up to date from their origin; throws when that fails.
     */
    suspend fun synchronize()

    /**
     * The parameters for [deviceType] running [firmwareVersion], or null when none are known.
     */
    suspend fun getPpgCalibrationParameters(deviceType: DeviceType, firmwareVersion: Int): PpgCalibrationParameters?

    companion object {
        // Extra fields in the parameters file are ignored rather than failing the decode.
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Picks the parameters of [deviceType] for the highest firmware version in the map not
         * above [firmwareVersion], e.g. with entries for 10 and 12, firmware 11 gets those of 10.
         * Parameters failing [PpgCalibrationParameters.valid] are never returned.
         */
        fun findPpgParametersForGivenDevice(
            deviceType: DeviceType,
            firmwareVersion: Int,
            parametersMap: Map<DeviceType, Map<Int, PpgCalibrationParameters>>?,
        ): PpgCalibrationParameters? {
            // A null map or an unknown device type gives null.
            val byVersion = parametersMap?.get(deviceType) ?: return null
            // The best match is chosen before valid() is checked. An invalid best match gives null
            // rather than an older version's parameters. A firmware older than every entry also
            // gives null.
            return byVersion.entries
                .filter { it.key <= firmwareVersion }
                .maxByOrNull { it.key }
                ?.value
                ?.takeIf { it.valid() }
        }

        /**
         * Reads a JSON object of device type names to objects of firmware versions to parameters,
         * e.g. `{"INMONITOR_V2": {"12": {"type": "V2", ...}}}`. The source is consumed and closed.
         */
        fun decodeFromStream(source: BufferedSource): Map<DeviceType, Map<Int, PpgCalibrationParameters>> {
            // The whole source is read into memory; use closes it even when reading throws.
            val text = source.use { it.readUtf8() }
            // JSON object keys are strings and must convert to the map's DeviceType and Int keys,
            // or the decode fails.
            return json.decodeFromString(text)
        }
    }
}
