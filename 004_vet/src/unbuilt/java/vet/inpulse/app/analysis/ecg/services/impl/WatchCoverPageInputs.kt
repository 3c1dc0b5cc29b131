/*
 * Combines the laudist with the debounced comments, conclusion and selected parameters, and
 * regenerates the cover page from the latest values. Selected parameters are passed as the map's
 * values.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.utils.combineAndCollect

internal suspend fun EcgAnalysisServiceImpl.watchCoverPageInputs(
    analysisRecordInfo: EcgAnalysisRecordInfos,
) {
    laudist.combineAndCollect(
        ecgReportComments.debounce(1.seconds),
        ecgReportConclusion.debounce(1.seconds),
        ecgReportSelectedParameters.debounce(1.seconds)
    ) { cardio, comments, conclusion, selectedParameters ->
        generateCoverPage(
            analysisRecordInfo = analysisRecordInfo,
            cardiologist = cardio,
            comments = comments,
            conclusion = conclusion,
            selectedParameters = selectedParameters.values.toList()
        )
    }
}
