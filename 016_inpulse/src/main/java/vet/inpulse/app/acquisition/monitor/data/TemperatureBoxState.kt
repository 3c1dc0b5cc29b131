/*
 * Holds two temperature readings and their delta as display strings, plus an alert flag and unit
 * suffix.
 */
package vet.inpulse.app.acquisition.monitor.data

data class TemperatureBoxState(
    val temp1: String,
    val temp2: String,
    val tempDelta: String,
    val isAlert: Boolean,
    val unitSuffix: String = "°C",
) {
    companion object {
        /**
         * "-" everywhere, no alert, and the °C suffix by default.
         */
        fun empty() =
            TemperatureBoxState(
                temp1 = "-",
                temp2 = "-",
                tempDelta = "-",
                isAlert = false,
            )
    }
}
