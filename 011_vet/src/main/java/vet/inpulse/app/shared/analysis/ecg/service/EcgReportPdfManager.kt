/*
 * Declares the ECG report PDF service: generating a whole report into an output file, building
 * cover, single-lead, multi-lead and HRV pages one by one, and merging rendered page bytes. Every
 * member is a suspend function returning a Flow. Whole-file operations report EcgReportPdfState
 * and single pages report EcgReportPagePdfState.
 */
package vet.inpulse.app.shared.analysis.ecg.service

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import okio.Path

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

interface EcgReportPdfManager {

    //construction du pdf complet
    suspend fun buildFullPdfFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
        outputFile: Path,
    ): Flow<EcgReportPdfState>

    //creation de chaque page pdf de maniere independantes
    suspend fun createAllPdfPagesFromDefinition(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
    ): Flow<List<EcgReportPagePdfState>>

    /**
     * Takes the report's comments, conclusion and parameters as separate nullable values instead
     * of the EcgReport object, so each can be absent on its own.
     */
    suspend fun buildCoverPagePdf(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        cardiologist: Cardiologist?,
        reportComments: String?,
        reportConclusion: String?,
        reportParameters: List<EcgReportParameter>?,
    ): Flow<EcgReportPagePdfState>


    /**
     * Takes a single lead's name and samples, unlike the parallel variant, plus a chartLines
     * count. Filters may be null, and pageId comes from the caller.
     */
    suspend fun buildMiniHolterWaveformChartPagePdf(
        reportId: Uuid,
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: List<Float>,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines: Int,
        orientation: PageOrientation,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState>

    /**
     * Takes several leads as name-to-samples pairs that share one sampling frequency, speed and
     * gain, and has no chartLines parameter.
     */
    suspend fun buildParallelWaveformChartPagePdf(
        reportId: Uuid,
        downSampledAbsoluteIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, List<Float>>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState>

    /**
     * The histogram step and the minimum, mean and maximum heart rates arrive as precomputed
     * integers, and hrvData holds a list of point lists.
     */
    suspend fun buildHrvPagePdf(
        reportId: Uuid,
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        pageId: Uuid,
    ): Flow<EcgReportPagePdfState>

    /**
     * Combines already-rendered page bytes into outputFile and reports progress with the same
     * EcgReportPdfState type as the full build.
     */
    suspend fun mergePagesToSinglePdf(
        pdfPages: List<ByteArray>,
        outputFile: Path,
    ): Flow<EcgReportPdfState>

}
