/*
 * Re-runs generation for every current page after the locale changes.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun EcgAnalysisServiceImpl.regeneratePagesOnLocaleChange() {
    preferencesViewModel.locale
        .debounce(100.milliseconds)
        .collect {
            ecgReportPageStates.value.forEachIndexed { index, _ ->
                tryGeneratePageAgain(index)
            }
        }
}
