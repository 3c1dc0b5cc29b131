/*
 * Declares builders that turn one report page's data model, its matching view page and the report
 * id into a Flow of EcgReportPagePdfState, for cover, waveform and HRV pages.
 */
package vet.inpulse.app.shared.analysis.ecg.service

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage

/**
 * Each method is a plain function returning a Flow, so nothing is built until a caller collects
 * it.
 */
interface EcgReportPdfCachingBuilder {

    fun buildCoverPage(
        reportId: Uuid,
        data: EcgCoverPage,
        viewPage: EcgReportViewPage.CoverPage,
    ): Flow<EcgReportPagePdfState>

    fun buildWaveformChartPage(
        reportId: Uuid,
        data: WaveformChartPage,
        viewPage: EcgReportViewPage.Waveform,
    ): Flow<EcgReportPagePdfState>

    fun buildHrvPage(
        reportId: Uuid,
        data: HrvPage,
        viewPage: EcgReportViewPage.Hrv,
    ): Flow<EcgReportPagePdfState>

}
