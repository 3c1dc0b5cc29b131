/*
 * Holds what the temperature box shows: temp1, temp2 and tempDelta as text, plus an alert flag.
 */
package vet.inpulse.app.acquisition.monitor.data

data class TemperatureBoxState(
    val temp1: String,
    val temp2: String,
    val tempDelta: String,
    val isAlert: Boolean,
) {
    companion object {
        /**
         * Starting state with dashes in every text field and no alert.
         */
        fun empty() = TemperatureBoxState(
            temp1 = "-",
            temp2 = "-",
            tempDelta = "-",
            isAlert = false
        )
    }
}
