/*
 * Holds an ECG box's display state: heart rate and its minimum and maximum as strings, lead-off
 * status, alert and animation flags, and gain and speed labels.
 */
package vet.inpulse.app.acquisition.monitor.data

import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

data class EcgBoxState(
    val bpm: String,
    val minBpm: String,
    val maxBpm: String,
    val leadOff: EcgLeadOff,
    val isAlert: Boolean,
    val heartIsAnimating: Boolean,
    val gain: String,
    val speed: String,
) {
    companion object {
        /**
         * Gain and speed start from their default display text rather than dashes, so they show
         * real labels before any readings arrive.
         */
        fun empty(): EcgBoxState = EcgBoxState(
            "-",
            "-",
            "-",
            EcgLeadOff.ALL_ON,
            false,
            false,
            EcgGain.default.fullDisplayText,
            EcgSpeed.default.fullDisplayText,
        )
    }
}
