/*
 * Builds all report pages from the analysis models and merges each batch of page states that the
 * PDF service emits into the shared ecgReportPageStates list, which stays ordered by page number.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.core.models.model.EcgReport

internal suspend fun EcgAnalysisServiceImpl.collectPdfPages(
    analysisRecordInfo: EcgAnalysisRecordInfos,
    ecgReport: EcgReport?,
    cardio: Cardiologist?,
    processedWaveforms: List<AnalysisWaveform>
) {
    return reportPdfService
        .createAllPdfPagesFromModels(
            analysisId = analysisId,
            infos = analysisRecordInfo,
            ecgModel = ecgReport,
            laudist = cardio,
            waveforms = processedWaveforms,
        )
        .collect { newStates ->
            ecgReportPageStates.update { current ->
                updateWithNewStates(
                    currentStates = current,
                    newStates = newStates,
                ).sortedBy { it.pageNumber }
            }
        }
}
