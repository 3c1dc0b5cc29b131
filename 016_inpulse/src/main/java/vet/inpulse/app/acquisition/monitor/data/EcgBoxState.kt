/*
 * Holds what the ECG box displays, with the heart rates, gain and speed kept as ready-made strings
 * rather than numbers.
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
         * Blank state: "-" for each rate, no alert or heart animation, leadOff ALL_ON, and the
         * default gain and speed display texts.
         */
        fun empty(): EcgBoxState =
            EcgBoxState(
                bpm = "-",
                minBpm = "-",
                maxBpm = "-",
                leadOff = EcgLeadOff.ALL_ON,
                isAlert = false,
                heartIsAnimating = false,
                gain = EcgGain.default.fullDisplayText,
                speed = EcgSpeed.default.fullDisplayText,
            )
    }
}
