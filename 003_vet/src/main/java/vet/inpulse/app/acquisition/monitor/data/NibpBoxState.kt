/*
 * Holds what the blood-pressure box shows: the latest and previous readings as ready-made text,
 * optional countdown and pressure text (null when absent), the mode, the measurement state and an
 * alert flag.
 */
package vet.inpulse.app.acquisition.monitor.data

import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.core.acquisition.modules.NibpState

data class NibpBoxState(
    val latestResult: NibpResultForView,
    val oldResult: NibpResultForView,
    val timeToNextMeasurement: String?,
    val pressure: String?,
    val automaticMode: NibpMode,
    val measurementState: NibpState,
    val isAlert: Boolean
) {
    companion object {
        /**
         * Starting state before any data arrives: dashes in both readings, no countdown or
         * pressure, manual mode, idle, no alert.
         */
        fun empty(): NibpBoxState {
            return NibpBoxState(
                latestResult = NibpResultForView.empty(),
                oldResult = NibpResultForView.empty(),
                timeToNextMeasurement = null,
                pressure = null,
                automaticMode = NibpMode.Manual,
                measurementState = NibpState.IDLE,
                isAlert = false
            )
        }
    }
}
