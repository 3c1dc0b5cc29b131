/*
 * Rebuilds the ECG report's PDF pages and its cached cover page from one fixed set of report
 * inputs, and stores both on the owning service. Calling the instance first collects every page
 * the owner's report PDF service produces from these inputs. Only after that flow completes does
 * it replace the owner's cover page cache, so the pages are updated before the cover page is.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage

internal class CoverPageCacheUpdater(
    private val owner: EcgAnalysisServiceImpl,
    private val analysisRecordInfo: EcgAnalysisRecordInfos,
    private val ecgReport: EcgReport,
    private val cardio: Cardiologist,
    private val processedWaveforms: List<AnalysisWaveform>,
    private val analysis: EcgAnalysis,
) {

    suspend operator fun invoke() {
        owner.reportPdfService.createAllPdfPagesFromModels(
            analysisRecordInfo = analysisRecordInfo,
            ecgReport = ecgReport,
            cardio = cardio,
            processedWaveforms = processedWaveforms
        ).collect {
            // Each page is handed to the owner as soon as it is emitted, not after all pages are
            // built.
            owner.updateEcgReportPagesWithNewValue(it)
        }

        // The cover page is rebuilt on every update attempt
        owner.ecgReportCoverPageDataCache.update {
            val comments = ecgReport.comments
            val conclusion = ecgReport.conclusion
            // The analysis must be an EcgAnalysis.V1; any other subtype makes this cast throw a
            // ClassCastException inside the update block, and the cache is left unchanged.
            val reportParameters = (analysis as EcgAnalysis.V1).reportParameters
            val coverPagePdf = CoverPage.create(
                analysisRecordInfos = analysisRecordInfo,
                staticData = owner.staticData,
                cardio = cardio,
                comments = comments,
                conclusion = conclusion,
                reportParams = reportParameters,
                stringsRepository = owner.stringsRepository
            )
            // The lambda's result becomes the new cache value whatever the previous value was.
            coverPagePdf
        }
    }
}
