package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgSampleStatus
import vet.inpulse.miroza.core.device.data.PpgState

/**
 * Data class containing a single PPG sample.
 */
sealed class MonitorPpgSample {

    /**
     * Data class containing a single PPG sample, version 1.
     */
    data class V1(val status: PpgSampleStatus, val red: Int, val infraRed: Int, val state: PpgState?) : MonitorPpgSample()

    /**
     * Data class containing a single PPG sample, version 2.
     */
    data class V2(val red: Int, val infraRed: Int, val redLight: Int, val infraRedLight: Int, val state: PpgState) : MonitorPpgSample()
}
