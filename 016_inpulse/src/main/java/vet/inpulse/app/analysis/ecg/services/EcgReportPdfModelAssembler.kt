/*
 * Declares suspending builders that turn record details, analysis waveforms, filters and rhythm
 * analysis into PDF page models for the ECG report, each paired with the view page shown in the
 * app. Waveform and HRV pages each have two builders: one reads a stored V1 chart-page definition,
 * the other takes the lead samples, speed, gain, index range and page id directly. Every builder
 * returns an EcgReportPdfModelResult, so callers must handle Failure, which still carries a view
 * page but has no data model.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.Pair
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Builds pairs of a PDF data model and its [EcgReportViewPage] for the pages of the ECG report:
 * the cover page, waveform chart pages (Parallel/Miniholter) and HRV pages.
 */
interface EcgReportPdfModelAssembler {
    /**
     * Cardiologist, comments, conclusion and parameters may all be null, and the result pairs an
     * EcgCoverPage with the CoverPage view.
     */
    suspend fun assembleCoverPage(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String?,
        reportConclusion: String?,
        reportParameters: List<EcgReportParameter>?,
    ): EcgReportPdfModelResult<EcgCoverPage, EcgReportViewPage.CoverPage>

    /**
     * Unlike the explicit Miniholter builder, this one gets no lead samples, speed, gain or ranges
     * as arguments; it receives the MiniHolter V1 definition plus the waveforms, their infos and
     * an optional filter pipeline.
     */
    suspend fun assembleMiniholterFromDefinition(
        ecgReportChartPage: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
    ): EcgReportPdfModelResult<WaveformChartPage.Miniholter, EcgReportViewPage.Waveform>

    /**
     * Takes a single lead name and its samples, whereas the Parallel builder takes a list of
     * name-and-samples pairs; only this builder also takes a chartLines count.
     */
    suspend fun assembleMiniholter(
        leadName: String,
        leadData: List<Float>,
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?,
        waveformSeparatorIndexes: List<Int>,
        samplingFrequency: Float,
        downSampledAbsoluteIndexes: IntRange,
        recordInfos: EcgAnalysisRecordInfos,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ): EcgReportPdfModelResult<WaveformChartPage.Miniholter, EcgReportViewPage.Waveform>

    /**
     * Has the same arguments as the Miniholter definition builder, but takes a Parallel V1
     * definition and yields a Parallel page model.
     */
    suspend fun assembleParallelFromDefinition(
        ecgReportChartPage: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline?,
    ): EcgReportPdfModelResult<WaveformChartPage.Parallel, EcgReportViewPage.Waveform>

    /**
     * Each pair is one lead name with its samples, and all the leads share one speed, gain, filter
     * pipeline, sampling frequency, index range and page id.
     */
    suspend fun assembleParallel(
        leadsData: List<Pair<String, List<Float>>>,
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?,
        waveformSeparatorIndexes: List<Int>,
        samplingFrequency: Float,
        downSampledAbsoluteIndexes: IntRange,
        recordInfos: EcgAnalysisRecordInfos,
        orientation: PageOrientation,
        pageId: Uuid,
    ): EcgReportPdfModelResult<WaveformChartPage.Parallel, EcgReportViewPage.Waveform>

    /**
     * Unlike the waveform builders, this one takes the rhythm analysis and no waveform list;
     * Failure reasons include MissingRhythmAnalysis.
     */
    suspend fun assembleHrvFromDefinition(
        rhythmRootAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        ecgReportChartPage: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
    ): EcgReportPdfModelResult<HrvPage, EcgReportViewPage.Hrv>

    /**
     * Takes hrvData as a list of HrvPoint lists, with the histogram step and the minimum, mean and
     * maximum heart rates passed in as integers.
     */
    suspend fun assembleHrv(
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        absoluteIndexes: IntRange,
        waveformsInfos: AnalysisWaveformsInfos,
        recordInfos: EcgAnalysisRecordInfos,
        pageId: Uuid,
    ): EcgReportPdfModelResult<HrvPage, EcgReportViewPage.Hrv>
}
