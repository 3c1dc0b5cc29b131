/*
 * Holds what the pulse-oximetry box shows as ready-made strings, plus status, alert flag and a
 * float percent.
 */
package vet.inpulse.app.acquisition.monitor.data

import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgStatus

data class PpgBoxState(
    val spo2: String,
    val perfusionIndex: String,
    val pulse: String,
    val status: PpgStatus,
    val isAlert: Boolean,
    val percent: Float,
) {
    companion object {
        /**
         * Dashes everywhere and unknown status; percent starts at 0.3f, not zero.
         */
        fun empty() = PpgBoxState(
            spo2 = "-",
            perfusionIndex = "-",
            pulse = "-",
            status = PpgStatus.UNKNOWN,
            isAlert = false,
            percent = 0.3f
        )
    }
}
