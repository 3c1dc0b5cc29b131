/*
 * Regenerates the ECG report cover page for the given record whenever the cardiologist, comments,
 * conclusion or selected parameters change. It passes the latest value of each to
 * generateCoverPage.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.flow.debounce
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.models.model.EcgReportParameter

internal suspend fun EcgAnalysisServiceImpl.collectCoverPageInputs(
    analysisRecordInfo: EcgAnalysisRecordInfos,
) = combineAndCollect(
    this.laudist,
    this.ecgReportComments.debounce(1.toDuration(DurationUnit.SECONDS)),
    this.ecgReportConclusion.debounce(1.toDuration(DurationUnit.SECONDS)),
    this.ecgReportSelectedParameters.debounce(1.toDuration(DurationUnit.SECONDS)),
) { cardio: Cardiologist?,
        comments: String,
        conclusion: String,
        selectedParameters: PersistentList<EcgReportParameter>,
    ->
    this.generateCoverPage(
        analysisRecordInfo,
        cardio,
        comments,
        conclusion,
        selectedParameters,
    )
}
