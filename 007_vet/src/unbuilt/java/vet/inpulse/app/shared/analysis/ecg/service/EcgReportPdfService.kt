package vet.inpulse.app.shared.analysis.ecg.service

import kotlin.Pair
import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.Flow

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Using an ECG report and a Cardio, compute all PDF pages and merge it into one PDF
 */
interface EcgReportPdfService {

    /**
     * Add the coverPage page to generatedPages list
     * @param data the coverPage
     */
    fun updateCoverPagePdf(data: CoverPage): Flow<EcgReportPageViewState>

    /**
     * Add a new Mini Holter page to generatedPages list
     * @param downSampledAbsoluteIndexes absolute range recalculated. Indexes refer to ecgWaveformsInfos downSampledSamples value
     * @param leadName name of the Mini Holter lead
     * @param speed current ecg session speed (for the whole session)
     * @param gain current ecg session gain (for the whole session)
     * @param leadData samples to draw for the Mini Holter lead
     * @param samplingFrequency sampling frequency of the ecg session
     * @param recordInfos the analysis infos to retrieve if failed previously
     * @param waveformSeparatorIndexes index of separated waveform in the Mini Holter selection
     * @param filters filters applied to the record
     * @param chartLines waveform curve width (for a nice rendering from phone to pdf)
     * @param orientation portrait or landscape
     * @param page the page number to add to generatedPages collection
     */
    fun addMiniHolterPageAndBuildPdf(
        downSampledAbsoluteIndexes: IntRange,
        leadName: String,
        speed: EcgSpeed,
        gain: EcgGain,
        leadData: FloatArray,
        samplingFrequency: Float,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        chartLines: Int,
        orientation: PageOrientation,
        page: Int,
    ): Flow<EcgReportPageViewState>

    /**
     * Add a new Parallel page to generatedPages list
     * @param selectionAbsolutIndexes absolute range recalculated
     * @param speed current ecg session speed (for the whole session)
     * @param gain current ecg session gain (for the whole session)
     * @param samplingFrequency sampling frequency of the ecg session
     * @param leadsData samples segments to draw for each segment and each lead of the parallel page
     * @param recordInfos the analysis infos to retrieve if failed previously
     * @param waveformSeparatorIndexes index of separated waveform in the parallel selection
     * @param filters filters applied to the record
     * @param orientation portrait or landscape
     * @param page the page number to add to generatedPages collection
     */
    fun addParallelPageAndBuildPdf(
        selectionAbsolutIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, FloatArray>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        page: Int,
    ): Flow<EcgReportPageViewState>

    /**
     * Add a new poincaré page to generatedPages list
     * @param absoluteIndexes absolute range recalculated
     * @param hrvData hrv computed data on each waveform of each parallel page
     * @param histogramStep step used for the categorisation of rr
     * @param recordInfos the analysis infos to retrieve if failed previously
     * @param orientation portrait or landscape
     * @param waveformsInfos records infos loaded previously if failed
     * @param page the page number to add to generatedPages collection
     */
    fun addHrvPageAndBuildPdf(
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        orientation: PageOrientation,
        page: Int,
    ): Flow<EcgReportPageViewState>

    /**
     * Take all parallel pages printed to pdf, apply index and merge them into a one big PDF.
     * Used on the end of PDF generation
     *
     * @param generatedPages all pages that are generated and that are going to be merged into the PDF)
     */
    suspend fun mergePagesIntoPdf(
        generatedPages: List<EcgReportPageViewState.Status.Generated>,
    ): Flow<EcgReportPdfState>

    /**
     * Resume PDF generation and rebuild the pdf
     * @param pages the states of generated pages
     */
    suspend fun getEcgReportPdfStateFromEcgReportPages(pages: List<EcgReportPageViewState>): EcgReportPdfState

    /**
     * Initiate the pdf generation and print every page on a structure waiting the user to validate the cover and notes pages.
     * !!Do not execute every page generation
     * @param recordInfos the record references and waveforms infos
     * @param ecgReport the report to print
     * @param cardiologist signatory
     * @param waveforms the waveforms and filtered sessions to print
     */
    suspend fun createAllPdfPagesFromModels(
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
    ): Flow<EcgReportPageViewState>

    /**
     * Execute the PDF generation from the current report data saved into DB
     *
     * This method will take the current ecg report and extract all its data to reports eventual changes (modification of waveform selection)
     */
    suspend fun buildFullPdfLoadingEcgReportFromDatabase(): Flow<EcgReportPdfState>

}
