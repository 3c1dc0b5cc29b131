/*
 * Declares the contract for turning ECG analysis data into report pages and PDF files. A caller
 * can build a whole PDF in one call, or work page by page: get the pages as images, update the
 * cover, add holter, parallel-lead or HRV pages, then merge the page list into one output file.
 * Most methods are suspend functions or return a Flow, so results are collected from emissions
 * rather than returned once.
 */
package vet.inpulse.app.shared.analysis.ecg.service

import kotlin.Pair
import kotlin.ranges.IntRange
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

import okio.Path

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

interface EcgReportPdfService {
    /**
     * Report and cardiologist may be null, so a PDF can be requested before either exists; the
     * result is a stream of EcgReportPdfState values ending in a file at outputFile, not a single
     * return value.
     */
    suspend fun buildFullPdfFromModels(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport : EcgReport?,
        cardiologist : Cardiologist?,
        waveforms: List<AnalysisWaveform> ,
        outputFile: Path
    ): Flow<EcgReportPdfState>

    /**
     * Takes the same inputs as buildFullPdfFromModels but has no output path, yielding the pages
     * as a list of images so they can be shown, extended or merged later.
     */
    suspend fun createAllPdfPagesFromModels(
            reportId: Uuid,
            recordInfos: EcgAnalysisRecordInfos,
            ecgReport : EcgReport?,
            cardiologist : Cardiologist?,
            waveforms: List<AnalysisWaveform>
    ): Flow<List<EcgReportState.PageAsImage>>

    fun updateCoverPagePdf(
        reportId: Uuid,
        data : EcgCoverPage
    ) : Flow<List<EcgReportState.PageAsImage>>

    /**
     * The returned Flow carries a nullable list, so collectors must handle an emission with no
     * page list; pageNumber and pageId place and identify the new page within the report.
     */
    fun addMiniHolterPageAndBuildPdf(
        reportId : Uuid,
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: FloatArray,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines : Int,
        orientation: PageOrientation,
        pageNumber : Int,
        pageId : Uuid
    ): Flow<List<EcgReportState.PageAsImage>?>

    /**
     * Each Pair holds a String and a FloatArray of samples for one lead, so several leads share
     * one page, whereas addMiniHolterPageAndBuildPdf takes a single lead.
     */
    fun addParallelPageAndBuildPdf(
        reportId : Uuid,
        selectionAbsolutIndexes : IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData : List<Pair<String, FloatArray>> ,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        pageNumber : Int,
        pageId : Uuid
    ): Flow<List<EcgReportState.PageAsImage>?>

     /**
      * hrvData is a list of lists of HrvPoint; the three heart-rate values and histogramStep are
      * passed in ready-made rather than taken from the points.
      */
     fun addHrvPageAndBuildPdf(
        reportId : Uuid,
        absoluteIndexes: IntRange,
        hrvData : List<List<HrvPoint>> ,
        histogramStep : Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        orientation: PageOrientation,
        pageNumber : Int,
        pageId : Uuid
    ): Flow<List<EcgReportState.PageAsImage>?>

    /**
     * Takes already generated page images, so it is the final step after the page-adding methods,
     * writing one combined file to outputFile.
     */
    suspend fun mergePdfsToSinglePdf(
        reportId: Uuid,
        generatedPages: List<EcgReportState.PageAsImage>,
        outputFile: Path
    ): Flow<EcgReportPdfState>

    /**
     * Unlike the other builders it returns one state directly instead of a Flow, derived only from
     * the given pages.
     */
    suspend fun getEcgReportPdfStateFromEcgReportPages(pages : List<EcgReportState.PageAsImage>) : EcgReportPdfState
}
