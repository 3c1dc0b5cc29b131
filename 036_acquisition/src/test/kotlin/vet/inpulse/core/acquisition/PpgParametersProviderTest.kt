/*
 * Checks the firmware lookup of the PPG parameters provider, including the cases that give null,
 * and that decodeFromStream reads back a map encoded with the default Json.
 */
package vet.inpulse.core.acquisition

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import okio.Buffer
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgState

class PpgParametersProviderTest {
    /**
     * The built parameters differ only in controlWindow, so each value tells which map entry was
     * picked.
     */
    private fun params(window: Int) = PpgCalibrationParameters.V2(
        leadOffEvaluationState = PpgState(1, 0, 10, 1, 0, 10, 0),
        initialCalibrationState = PpgState(2, 1, 100, 2, 1, 100, 3),
        controlWindow = window,
        controlPhaseConfigOrder = emptyList(),
    )

    @Test
    fun picksTheHighestFirmwareNotAboveTheDevice() {
        val map = mapOf(DeviceType.entries.first() to mapOf(10 to params(10), 12 to params(12)))
        val type = DeviceType.entries.first()
        // Firmware 11 falls between the entries 10 and 12, so the lower one, 10, is picked.
        assertEquals(params(10), PpgParametersProvider.findPpgParametersForGivenDevice(type, 11, map))
        assertEquals(params(12), PpgParametersProvider.findPpgParametersForGivenDevice(type, 20, map))
        // Firmware 9 is below every entry, and a null map gives null as well.
        assertNull(PpgParametersProvider.findPpgParametersForGivenDevice(type, 9, map))
        assertNull(PpgParametersProvider.findPpgParametersForGivenDevice(type, 11, null))
    }

    @Test
    fun decodesWhatWasEncoded() {
        val map: Map<DeviceType, Map<Int, PpgCalibrationParameters>> =
            mapOf(DeviceType.entries.last() to mapOf(12 to params(7)))
        // Encoded with the default Json, while decodeFromStream decodes with unknown keys ignored;
        // the round trip must give an equal map.
        val text = Json.encodeToString(map)
        assertEquals(map, PpgParametersProvider.decodeFromStream(Buffer().writeUtf8(text)))
    }
}
