/*
 * Keeps the ECG report cover page in step with its inputs: whenever the laudist parameters,
 * comments, conclusion, selected parameters or locale change, generateCoverPage on the shared
 * service is run again with the latest value of each and update set to false.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.utils.combineAndCollect

internal class ReportCoverCollector(
    private val service: EcgAnalysisServiceImpl,
    private val analysisRecordInfo: EcgAnalysisRecordInfos,
) {

    /**
     * Comments, conclusion and selected parameters each pass through a one-second debounce, so a
     * burst of edits gives a single rebuild once input settles; the locale value is discarded and
     * only triggers a rebuild, and the selected-parameters map is passed as a list of its values.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(service) {
        laudist
            .combineAndCollect(
                ecgReportComments.debounce(1.seconds),
                ecgReportConclusion.debounce(1.seconds),
                ecgReportSelectedParameters.debounce(1.seconds),
                preferencesViewModel.locale,
            ) { laudist, comments, conclusion, selectedParameters, _ ->
                generateCoverPage(
                    analysisRecordInfo = analysisRecordInfo,
                    cardioParameters = laudist,
                    comments = comments,
                    conclusion = conclusion,
                    selectedParameters = selectedParameters.values.toList(),
                    update = false,
                )
            }
    }
}
