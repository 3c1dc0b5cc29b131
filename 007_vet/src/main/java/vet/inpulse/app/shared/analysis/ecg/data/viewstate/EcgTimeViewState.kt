/*
 * Carries the text shown for an ECG time display: a duration plus two optional showing-time
 * bounds.
 */
package vet.inpulse.app.shared.analysis.ecg.data.viewstate

data class EcgTimeViewState(
    val duration: String,
    val initialShowingTime: String?,
    val finalShowingTime: String?,
) {
    companion object {
        /**
         * Initial state: the duration text is blank and both showing times are null.
         */
        fun empty() = EcgTimeViewState(
            duration = "",
            initialShowingTime = null,
            finalShowingTime = null
        )
    }
}
