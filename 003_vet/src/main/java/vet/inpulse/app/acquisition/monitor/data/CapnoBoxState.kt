/*
 * Holds a capnography box's display state, with readings kept as ready-to-show strings.
 */
package vet.inpulse.app.acquisition.monitor.data

data class CapnoBoxState(
    val ico2: String,
    val etco2: String,
    val respiratoryRate: String,
    val status: String,
    val isVisible: Boolean,
    val capnoStatus: CapnoBoxStatus,
    val isAlert: Boolean,
) {
    companion object {
        /**
         * Starting state: dash readings, blank status, hidden, NORMAL status and no alert.
         */
        fun empty(): CapnoBoxState = CapnoBoxState("-", "-", "-", "", false, CapnoBoxStatus.NORMAL, false)
    }
}
