/*
 * Carries one blood-pressure reading as display text.
 */
package vet.inpulse.app.acquisition.monitor.data

data class NibpResultForView(
    val systolic: String,
    val mean: String,
    val diastolic: String,
) {
    /**
     * Mean goes last, in parentheses: systolic "120", diastolic "80", mean "93" gives "120 / 80
     * (93)".
     */
    fun formatted() = "$systolic / $diastolic ($mean)"

    companion object {
        fun empty() = NibpResultForView(
            systolic = "-",
            mean = "-",
            diastolic = "-",
        )
    }
}
