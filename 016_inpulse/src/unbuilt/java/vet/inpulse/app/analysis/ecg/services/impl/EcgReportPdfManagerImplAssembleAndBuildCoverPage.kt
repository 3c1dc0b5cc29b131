/*
 * Builds the report's cover page. The model assembler turns record infos, cardiologist, report
 * comments, conclusion and analysis parameters into a data model and view page. On success, the
 * caching builder's flow is collected by a collector that shares this call's lock, producer scope
 * and state map. On failure, an error state goes straight into that map at index 0.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import vet.inpulse.app.analysis.ecg.services.EcgReportPdfModelResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage

/**
 * Assembles the cover page model, builds the cover page PDF, and emits the state.
 */
private suspend fun EcgReportPdfManagerImpl.assembleAndBuildCoverPage(
    reportId: Uuid,
    recordInfos: EcgAnalysisRecordInfos,
    cardiologist: Cardiologist?,
    ecgReport: EcgReport?,
    analysis: EcgAnalysis.V1,
    statesLock: Any,
    scope: ProducerScope<List<EcgReportPagePdfState>>,
    states: MutableMap<Int, EcgReportPagePdfState>,
) {
    // A null ecgReport passes null comments and conclusions to the assembler instead of failing
    // here.
    when (val modelResult = modelAssembler.assembleCoverPage(
        reportId = reportId,
        recordInfos = recordInfos,
        cardiologist = cardiologist,
        comments = ecgReport?.comments,
        conclusions = ecgReport?.conclusion,
        parameters = analysis.reportParameters,
    )) {
        is EcgReportPdfModelResult.Success -> {
            // Both casts assume a successful cover page result holds an EcgCoverPage and a
            // CoverPage view page; any other type throws ClassCastException.
            val coverPageFlow: Flow<*> = cachingBuilder.buildCoverPage(
                reportId,
                modelResult.dataModel as EcgCoverPage,
                modelResult.viewPage as EcgReportViewPage.CoverPage,
            )
            // collect suspends until the builder's flow completes, so this function returns only
            // after every cover page emission is handled.
            coverPageFlow
                .collect(
                    assembleAndBuildCoverPageCollector(statesLock, scope, states),
                )
        }

        is EcgReportPdfModelResult.Failure -> {
            // The failure state has an empty path because no PDF was built for this page.
            updateStatesAndSend(
                statesLock = statesLock,
                scope = scope,
                states = states,
                index = 0,
                state = EcgReportPagePdfState(
                    viewPage = modelResult.viewPage,
                    path = "",
                    status = EcgReportPdfStatus.Error.CreateModelFailed,
                ),
            )
        }
    }
}
