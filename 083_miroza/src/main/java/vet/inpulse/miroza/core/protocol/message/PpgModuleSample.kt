/*
 * Holds four raw integer PPG values with a reassignable PpgState for calibration.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgState

data class PpgModuleSample(
    val redRaw: Int,
    val infraredRaw: Int,
    val redLightRaw: Int,
    val infraredLightRaw: Int,
    var calibrationInfo: PpgState,
)
