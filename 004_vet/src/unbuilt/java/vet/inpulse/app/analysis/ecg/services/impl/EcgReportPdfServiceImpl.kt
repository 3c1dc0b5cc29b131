/*
 * Turns ECG analysis models into report PDFs: it asks a PDF builder for page PDFs, renders each
 * PDF to page images, checks page statuses and merges the cached page PDFs into one output file.
 * The cover, mini-Holter, parallel and HRV pages each get a view page plus an MD5 hex digest of a
 * JSON encoding of their chart model. That digest, together with the report id and page id, keys
 * the page file cache, so buildPdfIfNecessary can reuse a stored PDF instead of building it again.
 * Progress is reported through flows: buildPdfPages first emits the initial page state, then the
 * cached or freshly built one, and generatePageStateFromPdfState turns a Generated PDF into one
 * image entry per rendered page. Merging only works for pages that updatePdfStateWithResult saved
 * to the cache under the same report id, page id and digest. The only shared state is the injected
 * collaborators, the logger and one Json configuration that every digest depends on.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_generate_pdf
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import okio.Path
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.getAnalysisLogModule
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.merger.PdfMerger
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.shared.log.LoggerInterface
import zalnenex.app.generated.resources.failed_to_merge_pdf_files
import okio.Buffer
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import kotlin.io.use
import kotlin.math.round
import kotlin.uuid.ExperimentalUuidApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.encodeToString
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import vet.inpulse.app.analysis.ecg.utils.ListIndexAndRelativeIndex
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.analysis.ecg.utils.downSampled
import vet.inpulse.app.analysis.ecg.utils.downSampledToAbsolute
import vet.inpulse.app.analysis.ecg.utils.toAbsolutIndex
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.utils.parseOrNull
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.app.analysis.ecg.utils.calculateHrv
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.core.acquisition.toBpm
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.utils.getHistogramStepFromBpmList
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.app.shared.utils.toColorArgb
import vet.inpulse.app.theme.ecgAnalysisColorsLight
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.utils.toMiniholterWaveformChart
import kotlin.ranges.IntRange
import kotlinx.serialization.ExperimentalSerializationApi
import vet.inpulse.core.pdfBuilder.shared.utils.toParallelWaveformChart
import vet.inpulse.app.acquisition.shared.services.impl.create
import vet.inpulse.app.analysis.ecg.utils.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import kotlinx.coroutines.flow.FlowCollector
import okio.use
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_save_pdf_due
import okio.Source
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.shared.log.getLogger
import zalnenex.app.generated.resources.empty_patient
import zalnenex.app.generated.resources.hrv_analysis
import zalnenex.app.generated.resources.interval
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import zalnenex.app.generated.resources.band_pass
import zalnenex.app.generated.resources.band_stop
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.high_pass
import zalnenex.app.generated.resources.low_pass
import zalnenex.app.generated.resources.notch
import zalnenex.app.generated.resources.width_text
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterResponseType
import okio.Sink
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull

// Builds ECG report PDFs from analysis models and renders their pages to images.
class EcgReportPdfServiceImpl(
    private val pdfBuilder: EcgReportPdfBuilder,
    private val pdfMerger: PdfMerger,
    private val pdfToImageConverter: PdfToImageConverter,

    private val fileCache: EcgAnalysisFileCache,

    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector,
) : EcgReportPdfService {
    /**
     * Logger from the analysis log module, tagged with this class; every debug, warning and error
     * line below goes through it.
     */
    private val logger: LoggerInterface = getAnalysisLogModule().getLogger(this::class)
    /**
     * Every page digest is computed from JSON produced by this configuration, so changing any
     * setting here changes every digest and no page stored under an old digest will be found in
     * the cache again.
     */
    private val json = Json {
        // Null properties are left out of the output, so a model whose optional fields are null
        // hashes the same as one where they are absent.
        explicitNulls = false
        prettyPrint = true
        prettyPrintIndent = "  "
        // Default-valued properties are written too, so the digest covers every property of the
        // model, including those left at their defaults.
        encodeDefaults = true
    }

    /**
     * Runs the whole report: it gathers every page image from createAllPdfPagesFromModels,
     * validates the page statuses with getEcgReportPdfStateFromEcgReportPages, and only when that
     * reports Generated does it forward the states of the merge into outputFile.
     */
    override suspend fun buildFullPdfFromModels(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>,
        outputFile: Path
    ): Flow<EcgReportPdfState> = flow {
        // Emitted before any page work starts, so a collector can show progress while the builder
        // runs.
        emit(EcgReportPdfState.Generating)
        val resultPages = mutableListOf<EcgReportState.PageAsImage>()
        // collect suspends until the channelFlow completes, which happens only after its launched
        // child has sent its list or the flow returned early.
        createAllPdfPagesFromModels(
            reportId = reportId,
            recordInfos = recordInfos,
            ecgReport = ecgReport,
            cardiologist = cardiologist,
            waveforms = waveforms
        ).collect { pages ->
            pages.onEach {
                // Pages from every emitted list are appended in arrival order; the merge later
                // reorders them by page index.
                resultPages.add(it)
            }
        }
        // The list is empty when the report or the cardiologist is null, because then no list is
        // sent, or when every page failed to render and was dropped.
        if (resultPages.isNotEmpty()) {
            // Any result other than Generated, such as the NoLeadData or FailedToGeneratePages
            // errors, is emitted as the final state and the flow ends without touching outputFile.
            getEcgReportPdfStateFromEcgReportPages(resultPages).let { pageBuildResult ->
                if (pageBuildResult !is EcgReportPdfState.Generated) {
                    emit(pageBuildResult)
                    return@flow
                }
                // The merge flow starts with its own Generating state, so a collector sees
                // Generating twice before the final Generated or Error.
                mergePdfsToSinglePdf(
                    reportId,
                    resultPages,
                    outputFile
                ).collect {
                    // Forwards each merge state unchanged.
                    emit(it)
                }
            }
        } else {
            // No pages at all is reported as a page generation failure with the localized message.
            emit(
                EcgReportPdfState.Error(
                    resultCode = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
        }
    }

    /**
     * Produces the page images in one pass: the builder creates every page PDF at once, each page
     * is rendered to a PNG, and the decoded images are sent as a single list.
     */
    override suspend fun createAllPdfPagesFromModels(
        reportId: Uuid,
        recordInfos: EcgAnalysisRecordInfos,
        ecgReport: EcgReport?,
        cardiologist: Cardiologist?,
        waveforms: List<AnalysisWaveform>
    ): Flow<List<EcgReportState.PageAsImage>> = channelFlow {

        // Without a report or cardiologist no pages can be built; the flow completes empty.
        if (ecgReport == null || cardiologist == null) {
            // Returning before launching anything closes the channel with nothing sent, so
            // collectors see an empty flow rather than an error.
            return@channelFlow
        }

        // Launching in the producer scope keeps the channelFlow open until this child finishes,
        // and Dispatchers.Default moves the page building and rendering off the collector's
        // dispatcher.
        launch(Dispatchers.Default) {

            // One diagram data entry per waveform, in the same order as the waveforms list.
            val waveformDiagrams = waveforms.map { it.waveformDiagram.data }

            // A null clientId, fullName, phone or gender throws a NullPointerException here, and
            // first() throws on an empty ecgForms or waveforms list; either exception fails the
            // launched child and so the whole flow.
            val pagePathes = pdfBuilder.buildPdfOptimizedResult(
                reportId = reportId,
                timeStamp = Clock.System.now().toEpochMilliseconds(),
                clientId = cardiologist.clientId!!,
                cardiologistName = cardiologist.fullName!!,
                cardiologistPhone = cardiologist.phone!!,
                patientId = recordInfos.patientId.asId,
                patientName = recordInfos.patientName,
                ageInYears = ecgReport.ageInYears,
                ageInMonths = ecgReport.ageInMonths,
                patientTypeId = recordInfos.recordType.id,
                patientGenderId = ecgReport.gender!!.id,
                recordDate = recordInfos.studyDate,
                recordInterval = recordInfos.recordDuration,
                rrInterval = ecgReport.rrIntervals,
                ecgForm = ecgReport.ecgForms.first(),
                optimizedSplittedInfoTextsForBubbles = ecgReport.optimizedSplittedInfoTextsForBubbles,
                infoTexts = ecgReport.infoTexts,
                waves = ecgReport.mirroredWaves,
                heights = ecgReport.mirroredHeights,
                waveformDiagram = waveformDiagrams.first(),
                waveformDiagrams = waveformDiagrams
            )

            // Pages whose rendering returns Error or EmptyResult are dropped by mapNotNull, so the
            // sent list can hold fewer entries than pagePathes, and nothing marks which pages are
            // missing.
            send(
                pagePathes.mapNotNull { page ->
                    when (val pageResult = pdfToImageConverter.renderPdfToPng(page)) {
                        is PdfToImageConverter.PdfCategorizedBuildResult.Error -> null
                        is PdfToImageConverter.PdfCategorizedBuildResult.Success -> {
                            // The rendered PNG bytes are decoded to an ImageBitmap, and the page
                            // path is kept beside the image.
                            EcgReportState.PageAsImage(
                                path = page,
                                image = pageResult.pdfCategorizeResult.data.decodeToImageBitmap()
                            )
                        }
                        PdfToImageConverter.PdfCategorizedBuildResult.EmptyResult -> null
                    }
                }
            )
        }
    }

/**
 * Merges generated pages into outputFile: it emits Generating, refuses when any page is not
 * Generated, loads each page PDF from the cache in page-index order and hands them to the merger.
 */
fun mergePdfsToSinglePdf(
        generatedPages: List<EcgReportState.PageAsImage>,
        outputFile: Path,
        reportId: Uuid
    ): Flow<EcgReportPdfState> = flow {
        // Progress state sent before the cache reads and the merge.
        emit(EcgReportPdfState.Generating)
        // Every page must have been generated before merging
        if (generatedPages.any { it.status !is EcgReportState.Status.Generated }) {
            // One page that is still Generating or failed is enough to reject the whole merge.
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
            // Stops here so no partial document is written.
            return@flow
        }
        // Sorting by page index gives the merged document its page order, whatever order the pages
        // were collected in.
        val pdfs = generatedPages
            .sortedBy { it.page.index }
            .filter { it.status is EcgReportState.Status.Generated }
            .map {
                // Looks the page up with the same report id, page id and digest that
                // updatePdfStateWithResult saved it under; a page that is not stored under that
                // digest comes back as null.
                fileCache.loadEcgReportPagePdf(
                    reportId = reportId,
                    pageId = it.page.id,
                    dataHash = it.dataHash
                )
            }
        // One missing page PDF aborts the whole merge instead of producing a document with gaps.
        if (pdfs.any { it == null }) {
            // Missing cache entries are reported as a page generation failure, not as a merge
            // failure.
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToGeneratePages,
                    message = getString(Res.string.failed_to_generate_pdf)
                )
            )
            // Returns before the merger is called, so outputFile is not written.
            return@flow
        }
        // After the null check, requireNoNulls only narrows the type; the merger returns a Result,
        // and success maps to the Generated state.
        pdfMerger.mergePdfFiles(pdfs.requireNoNulls(), outputFile).onSuccess {
            emit(EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success))
        }.onFailure { e ->
            logger.e(e) { "Failed to merge pdf files" }
            // The exception's own message is preferred; the localized merge failure text is used
            // only when the message is null.
            emit(
                EcgReportPdfState.Error(
                    error = BuildEcgReportPdfResult.Error.FailedToMergePages,
                    message = e.message ?: getString(Res.string.failed_to_merge_pdf_files)
                )
            )
        }
    }

/**
 * Renders the cover page into an in-memory buffer, then lets updatePdfStateWithResult cache the
 * bytes and set the page status.
 */
private suspend fun buildCoverPage(
        state: EcgReportState.PageAsPdf,
        data: EcgCoverPage,
        reportId: Uuid
    ): EcgReportState.PageAsPdf {
        logger.d { "Building cover page" }
        // The builder writes the PDF into this buffer; the result value only reports the outcome,
        // and the bytes are read back from the buffer.
        val buffer = Buffer()
        val result = pdfBuilder.generateCoverPagePdf(
            data = data,
            outputFile = buffer,
        )
        // Logs the builder outcome before the state is updated.
        logger.d { "Cover page built with result: $result" }
        // On success this also saves the PDF to the cache under the state's digest, which the
        // full-report merge depends on.
        return state.updatePdfStateWithResult(reportId, result, buffer)
    }

    /**
     * Builds one mini-Holter page: the stored lead samples, or else up to six lanes of downsampled
     * samples cut from the waveforms starting at the page's position, go to
     * addMiniHolterPageAndBuildPdf; when no samples can be found, a NoLeadData error page is sent
     * instead.
     */
    private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createMiniHolterPageFromModel(
        reportId: Uuid,
        ecgReportChartPage: EcgReportChartPage.Waveform.MiniHolter.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        pageNumber: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline
    ) {
        // The landscape flag picks the orientation, which also changes how many samples fit in one
        // lane.
        val pageOrientation = if (ecgReportChartPage.landscape) {
            PageOrientation.LANDSCAPE
        } else {
            PageOrientation.PORTRAIT
        }

        // Speed and gain are stored as values on the chart page and parsed into their typed forms
        // here.
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)
        val leadData = ecgReportChartPage.leadData
        // Combines the waveform list index and the index inside that waveform into one absolute
        // index across all waveforms, using their absolute start indexes.
        val initialAbsoluteIndex = toAbsolutIndex(
            ListIndexAndRelativeIndex(
                listIndex = ecgReportChartPage.waveformIndex,
                relativeIndex = ecgReportChartPage.initialRelativeIndex,
            ),
            waveformsInfos.absoluteStartIndexes
        )
        // Chart data are downsampled, so the start position is moved into downsampled index space
        // before slicing.
        val initialDownSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
            initialAbsoluteIndex,
            waveformsInfos
        )
        // Number of chart samples that fit in one lane for this speed, chart sampling frequency
        // and orientation.
        val laneSamplesSize = getEcgReportPdfWaveformChartLaneSamplesSize(
            speed = ecgReportChartPage.speed,
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            pageOrientation = pageOrientation
        )
        // Samples stored on the page take precedence; otherwise the waveforms are downsampled,
        // joined into one absolute series, and the lead is looked up, which yields null when the
        // lead name does not parse or that lead is absent.
        val data = leadData.data ?: waveforms
            .downSampled(waveformsInfos)
            .downSampledToAbsolute(waveformsInfos)
            .data
            .get(
                EcgLead.parseOrNull(leadData.leadName)
            )?.let { dataArray ->
                val totalSamples = (laneSamplesSize * 6).coerceAtMost(dataArray.size)
                // The slice starts at the downsampled page start; subList throws
                // IndexOutOfBoundsException if this start lies beyond the array.
                val adjustedStart = initialDownSampledAbsoluteIndex
                // Example: lane size 500 gives up to 3000 samples; with start 10000 and an array
                // of 12000 samples the end is capped at 12000, so 2000 samples are taken.
                val lastIndex = (adjustedStart + totalSamples).coerceAtMost(dataArray.size)
                // asList wraps the array, and subList takes samples from the start up to, but not
                // including, lastIndex.
                dataArray.asList().subList(adjustedStart, lastIndex)
            } ?: run {
            // No lead data: emit an error page whose id is the MD5 of the encoded page model
            val page = EcgReportViewPage.Waveform.MiniHolter(
                chartId = ecgReportChartPage.id,
                leadName = leadData.leadName,
                indexes = 0..1,
                gain = gain,
                speed = speed,
                pageOrientation = pageOrientation,
                "",
                0,
            )
            // The error page still gets a digest of its JSON encoding, so its state carries a hash
            // like every other page.
            generatePageStateFromPdfState(
                pdfState = EcgReportState.PageAsPdf(
                    page = page,
                    status = EcgReportState.Status.Error.NoLeadData,
                    dataHash = json
                        .encodeToString(page)
                        .let { encoded ->
                            HashingSink.md5(blackholeSink()).use { hashingBlackhole ->
                                hashingBlackhole.buffer().use { blackhole ->
                                    blackhole.writeUtf8(encoded)
                                }
                                // The digest is read only after the buffered sink is closed, which
                                // flushes every written byte into the hashing sink.
                                hashingBlackhole.hash.hex()
                            }
                        }
                ),
                generatePageId = { ecgReportChartPage.id },
                generatePageNumber = { pageNumber + it }
            )
            // Returns after sending the error page, so no PDF is built for it.
            return
        }
        // Example: a start of 100 with 3000 samples gives the range 100..3100.
        val indexes = initialDownSampledAbsoluteIndex..(initialDownSampledAbsoluteIndex + data.size)
        // Only waveform boundaries inside the page range are kept, shifted to page-relative
        // positions; with the page starting at 100, a boundary at 1100 is drawn at 1000.
        val waveformsSeparatorsIndexes = waveformsInfos.downSampledStartIndexes
            .filter { it in indexes }
            .map { it - initialDownSampledAbsoluteIndex }
        // Lane count is the sample count divided by the lane size, rounded to the nearest integer
        // with ties to even: 3000 / 500 gives 6 and 2600 / 500 gives 5.
        val chartLines = round(data.size.toFloat().div(laneSamplesSize)).toInt()
        // Each state list the page flow emits, first Generating and then the final one, is
        // forwarded through the producer's channel.
        addMiniHolterPageAndBuildPdf(
            reportId = reportId,
            downSampledAbsoluteIndexes = indexes,
            leadName = leadData.leadName,
            speed = speed,
            gain = gain,
            leadData = data.toFloatArray(),
            samplingFrequency = waveformsInfos.chartSamplingFrequency,
            recordInfos = recordInfos,
            waveformSeparatorIndexes = waveformsSeparatorsIndexes,
            filters = filters,
            chartLines = chartLines,
            orientation = pageOrientation,
            pageNumber = pageNumber,
            pageId = ecgReportChartPage.id,
        ).collect { send(it) }
    }

// Sends the page states of a parallel chart page; a page without any lead data
    // is sent as a NoLeadData error page instead of being built into a PDF.
    private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createParallelPageFromModel(
        reportId: Uuid,
        ecgReportChartPage: EcgReportChartPage.Waveform.Parallel.V1,
        waveformsInfos: AnalysisWaveformsInfos,
        waveforms: List<AnalysisWaveform>,
        pageNumber: Int,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline
    ) {
        // Landscape pages fit more samples per lane, which changes the slice length below.
        val pageOrientation = if (ecgReportChartPage.landscape) PageOrientation.LANDSCAPE else PageOrientation.PORTRAIT

        // Same list-index to absolute-index conversion as for mini-Holter pages, here called as an
        // extension.
        val initialAbsoluteIndex = ListIndexAndRelativeIndex(
            listIndex = ecgReportChartPage.waveformIndex,
            relativeIndex = ecgReportChartPage.initialRelativeIndex
        ).toAbsolutIndex(waveformsInfos.absoluteStartIndexes)
        // Moved into downsampled index space, because the lead slices below are cut from the
        // downsampled series.
        val initialDowSampledAbsoluteIndex = convertOriginalAbsoluteIndexToDownSampledIndex(initialAbsoluteIndex, waveformsInfos)


        // Each lead keeps its stored samples; a lead without them gets one lane's worth of samples
        // cut from the waveforms, or null when its name does not parse or the lead is absent.
        val rawLeadsDataList = ecgReportChartPage.leadData.map { currentLead ->
            currentLead.copy(
                data = currentLead.data ?: run {
                    // Downsampling and joining are done again for each lead that lacks stored
                    // samples.
                    val absoluteWaveform = downSampled(waveforms, waveformsInfos).downSampledToAbsolute(waveformsInfos)
                    val lead = EcgLead.parseOrNull(currentLead.leadName)
                    val waveformLeadData = absoluteWaveform.data[lead] ?: return@run null
                    // Only one lane is cut per lead, not six as on mini-Holter pages, and the
                    // count is capped at the array size.
                    val maxSamplesCount = getEcgReportPdfWaveformChartLaneSamplesSize(
                        speed = ecgReportChartPage.speed,
                        chartSamplingFrequency = waveformsInfos.chartSamplingFrequency,
                        pageOrientation = pageOrientation
                    ).coerceAtMost(waveformLeadData.size)
                    // Example: start 4000, lane size 1000 and 4500 samples give the slice 4000
                    // until 4500, which is 500 samples; a start beyond the array size makes
                    // subList throw.
                    waveformLeadData.asList().subList(
                        fromIndex = initialDowSampledAbsoluteIndex,
                        toIndex = (initialDowSampledAbsoluteIndex + maxSamplesCount).coerceAtMost(waveformLeadData.size),
                    )
                }
            )
        }

        // Leads still without samples are dropped, so a page can be built from a subset of its
        // leads.
        val reportPageLeadDataList = rawLeadsDataList.filter { it.data != null }

        val leads = reportPageLeadDataList.map { reportPageLeadData -> reportPageLeadData.leadName }
        val speed = EcgSpeed.parse(ecgReportChartPage.speed)
        val gain = EcgGain.parse(ecgReportChartPage.gain)

        // Only when no lead has any samples is the page sent as a NoLeadData error.
        if (reportPageLeadDataList.isEmpty()) {
            val page = EcgReportViewPage.Waveform.Parallel(
                id = ecgReportChartPage.id,
                leads = leads,
                waveformRange = 0..1,
                gain = gain,
                speed = speed,
                pageOrientation = pageOrientation,
                waveformName = ""
            )
            // The error state's digest comes from generateHash over the view page.
            val pdfState = EcgReportState.PageAsPdf(
                reportPage = page,
                status = EcgReportState.Status.Error.NoLeadData,
                hash = generateHash(page)
            )

            // Sent through this producer, so the collector of the parallel page sees a single
            // error entry.
            generatePageStateFromPdfState(
                producerScope = this,
                pdfState = pdfState,
                generatePageUuid = { ecgReportChartPage.id },
                generatePageNumber = { it + pageNumber },
            )
        } else {


            // The page range spans the first remaining lead's sample count, starting at the
            // downsampled page start.
            val optIndexRange =
                reportPageLeadDataList.first().data!!.let { initialDowSampledAbsoluteIndex..(initialDowSampledAbsoluteIndex + it.size) }
            // Boundaries are shifted relative to the range start, which equals the downsampled
            // page start.
            val waveformsSeparatorsIndexes = waveformsInfos.downSampledStartIndexes
                .filter { separatorIndex -> separatorIndex in optIndexRange }
                .map { it - optIndexRange.first }

            // Leads are passed as name and sample-array pairs in the order of the remaining leads.
            addParallelPageAndBuildPdf(
                reportId = reportId,
                selectionAbsolutIndexes = optIndexRange,
                speed = speed,
                gain = gain,
                samplingFrequency = waveformsInfos.chartSamplingFrequency,
                leadsData = reportPageLeadDataList.map { reportPageLeadData -> reportPageLeadData.leadName to reportPageLeadData.data!!.toFloatArray() },
                recordInfos = recordInfos,
                waveformSeparatorIndexes = waveformsSeparatorsIndexes,
                filters = filters,
                orientation = pageOrientation,
                pageNumber = pageNumber,
                pageId = ecgReportChartPage.id,
            ).collect { flow ->
                send(flow)
            }
        }
    }

/**
 * Builds the cover page and emits its image states: the cover data is hashed to form the cache
 * key, and buildPdfPages emits the Generating state and then the cached or newly built cover
 * pages.
 */
override fun updateCoverPagePdf(
        reportId: Uuid,
        data: EcgCoverPage,
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        logger.d { "Generating cover page" }
        // The cover view page is identified by the report id.
        val ecgReportViewPage = EcgReportViewPage.CoverPage(reportId)
        // Initial status emitted before the cover is built or loaded.
        val initialPageStatus = EcgReportState.Status.Generating
        // MD5 of the serialized cover page data
        val key = json.encodeToString(EcgCoverPage.serializer(), data).let { json ->
            HashingSink.md5(blackholeSink()).use { hashingSink ->
                hashingSink.buffer().use { bufferedSink ->
                    bufferedSink.writeUtf8(json)
                }
                // The MD5 hex digest of the cover data's JSON becomes the cache key, so any change
                // to the cover data forces a rebuild.
                hashingSink.hash.hex()
            }
        }

        // Starts in the Generating status with the cover data digest.
        val updatePdf = EcgReportState.PageAsPdf(
            page = ecgReportViewPage,
            initialPageStatus = initialPageStatus,
            key = key,
        )

        // Caching is on by default, so an unchanged cover is loaded from the cache instead of
        // being built again.
        buildPdfPages(
            reportId = reportId,
            initialPdfState = updatePdf,
            generatePageId = { pageIndex ->
                when (pageIndex) {
                    // The first rendered cover page keeps the report id; any further pages get a
                    // random id, which differs on every call.
                    0 -> reportId
                    else -> Uuid.random()
                }
            },
            generatePageNumber = { pageIndex ->
                pageIndex + 1
            },
            build = { previousState ->
                buildCoverPage(
                    state = previousState,
                    data = data,
                    reportId = reportId,
                )
            },
        )
    }

/**
 * Builds the HRV page: for each waveform, HRV points are computed from its R indexes at its own
 * sampling frequency, and only points whose absolute R index lies in the page selection are kept;
 * the results then go to addHrvPageAndBuildPdf.
 */
private suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.createHrvPageFromModel(
        reportId: Uuid,
        rhythmRootAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        page: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline,
        pageNumber: Int,
    ) {
        // Only the V1 rhythm analysis is handled, and only its first element.
        when (rhythmRootAnalysis) {
            is EcgRhythmAnalysis.V1 -> {
                // Sampling frequencies are indexed by waveform, matching the position of each
                // R-index list.
                val samplingFrequencies = waveformsInfos.samplingFrequencies
                val selection = page.selectionRange
                // An empty element list, or a first element that is not V1, gives null, and then
                // no page is sent at all.
                val rhythmAnalysis = rhythmRootAnalysis.list.firstOrNull() as? EcgRhythmAnalysis.Element.V1

                if (rhythmAnalysis != null) {
                    // The R-index lists, sampling frequencies and absolute start indexes are read
                    // at the same position, so a shorter frequency or start list throws
                    // IndexOutOfBoundsException.
                    val hrvData = rhythmAnalysis.rIndexes.mapIndexed { index, rIndexes ->
                        val frequency = samplingFrequencies[index]
                        // The waveform's absolute start converts each point's relative R index
                        // into an absolute one.
                        val waveformAbsoluteFirstIndex = waveformsInfos.absoluteStartIndexes[index].toInt()
                        rIndexes.calculateHrv(frequency.toFloat())
                            .filter { data ->
                                val rIndexAbs = waveformAbsoluteFirstIndex.convertRelativeIndexToAbsoluteIndex(data.rIndex)
                                // The selection is an inclusive range of original absolute
                                // indexes.
                                rIndexAbs in selection
                            }
                    }
                    // A step stored on the page wins; otherwise RR intervals from every waveform
                    // are turned into heart rates in BPM and a step is derived that gives at most
                    // 40 histogram bins.
                    val xAxisIntervalPoints = page.histogramStep
                        ?: hrvData.toRRList().flatten().map { rrInMsTimesS ->
                            rrInMsTimesS.toBpm()
                        }.getHistogramStepFromBpmList(maxBins = 40)

                    // Minimum, mean and maximum rates are truncated to Int, and the HRV page is
                    // always landscape.
                    addHrvPageAndBuildPdf(
                        reportId = reportId,
                        absoluteIndexes = selection,
                        hrvData = hrvData,
                        histogramStep = xAxisIntervalPoints,
                        minimumHeartRate = rhythmAnalysis.minFrequency.toInt(),
                        meanHeartRate = rhythmAnalysis.meanFrequency.toInt(),
                        maximumHeartRate = rhythmAnalysis.maxFrequency.toInt(),
                        recordInfos = recordInfos,
                        waveformsInfos = waveformsInfos,
                        orientation = PageOrientation.LANDSCAPE,
                        pageNumber = pageNumber,
                        pageId = page.id,
                    ).collect { pages ->
                        send(pages)
                    }
                }
            }
        }
    }

    /**
     * Builds the mini-Holter chart model from the samples, labels and light-theme colours, pairs
     * it with a view page and the MD5 digest of the chart's JSON, then lets buildPdfPages emit the
     * Generating state and the cached or built result.
     */
    override fun addMiniHolterPageAndBuildPdf(
        reportId: Uuid,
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
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        logger.d { "Generating miniholter waveform chart page" }

        // The chart builder works on a List, so the float array is boxed here.
        val thisWaveformPoints = leadData.toList()

        // The title is the exam info line: patient, then record date.
        val chartTitle = getWaveformTitle(recordInfos)
        // The footnote lists speed, gain and, when present, the filter summary.
        val chartFootnote = getWaveformFootnote(speed, gain, filters)

        // Numeric time and voltage scales taken from the typed speed and gain.
        val timeScale = speed.speedValue
        val voltageScale = gain.gainValue

        // Colors
        val gridColorMajor = ecgAnalysisColorsLight.majorGrid.toColorArgb()
        // Chart colours come from the light ECG theme whatever theme the app uses, so the PDF
        // looks the same in every theme.
        val gridColorMinor = ecgAnalysisColorsLight.minorGrid.toColorArgb()
        val waveformColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb()
        val waveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb()

        // The chart model built here is both what gets hashed and what the page builder draws.
        val miniHolterPage = thisWaveformPoints.toMiniholterWaveformChart(
            chartTitle = chartTitle,
            chartFootnote = chartFootnote,
            leadName = leadName,
            timeScale = timeScale,
            voltageScale = voltageScale,
            samplingRate = samplingFrequency,
            waveformSeparatorIndexes = waveformSeparatorIndexes,
            chartLines = chartLines,
            pageOrientation = orientation,
            gridColorMajorArgb = gridColorMajor,
            gridColorMinorArgb = gridColorMinor,
            waveformColorArgb = waveformColor,
            waveformSeparatorColorArgb = waveformSeparatorColor
        )

        // The time label uses downsampled indexes with the chart sampling frequency, so both refer
        // to the same index space.
        val records = downSampledAbsoluteIndexes.toIntervalString(samplingFrequency)

        // The view page records the page's range, lead and display settings.
        val bodyPdf = EcgReportViewPage.Waveform.MiniHolter(
            pageId = pageId,
            leadName = leadName,
            absoluteIndexes = downSampledAbsoluteIndexes,
            gain = gain,
            speed = speed,
            pageOrientation = orientation,
            records = records,
            chartLines = chartLines,
        )

        // Hash of the encoded chart identifies the page content
        val contentString = json.encodeToString(
            serializer = WaveformChartPage.serializer(),
            value = miniHolterPage
        )

        // Create MD5 hash
        val hashString = HashingSink.md5(blackholeSink()).use { hashingSink ->
            hashingSink.buffer().use {
                // The chart's JSON is written in UTF-8 into a sink that only feeds the MD5 digest.
                it.writeUtf8(contentString)
            }
            // Read after the buffered sink is closed, so every byte is included; any change to the
            // chart, including its colours or title, yields a different digest and a cache miss.
            hashingSink.hash.hex()
        }

        // Starts in the Generating status, so that is the first state emitted.
        val pageAsPdf = EcgReportState.PageAsPdf(
            page = bodyPdf,
            status = EcgReportState.Status.Generating,
            dataHash = hashString
        )

        // Every rendered page of this PDF gets the same page id and page number.
        buildPdfPages(
            reportId = reportId,
            pdfPage = pageAsPdf,
            pageId = { pageId },
            pageNumber = { pageNumber },
            pageBuilder = {
                miniHolterPageBuilder(
                    pdfPage = miniHolterPage,
                    reportId = reportId
                )
            }
        )

    }

// Builds the parallel waveform page: gathers the lead names and signals, creates the title and
    // footnote, hashes the encoded chart, and hands the page to the PDF building routine.
    override fun addParallelPageAndBuildPdf(
        reportId: Uuid,
        selectionAbsolutIndexes: IntRange,
        speed: EcgSpeed,
        gain: EcgGain,
        samplingFrequency: Float,
        leadsData: List<Pair<String, FloatArray>>,
        recordInfos: EcgAnalysisRecordInfos,
        waveformSeparatorIndexes: List<Int>,
        filters: FilterPipeline?,
        orientation: PageOrientation,
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {

        logger.d { "Generating parallel waveform chart page" }

        // Names and signals keep the order of leadsData, so position i in both lists refers to the
        // same lead.
        val leadsNames = leadsData.map { it.first }
        val signalData = leadsData.map { it.second.toList() }
        val title = getWaveformTitle(recordInfos)
        val footnote = getWaveformFootnote(speed, gain, filters)
        // Colours come from the light ECG theme, as on mini-Holter pages, and form part of the
        // hashed chart.
        val parallelWaveformChart = signalData.toParallelWaveformChart(
            title = title,
            footnote = footnote,
            leadsNames = leadsNames,
            speed = speed.speedValue,
            gain = gain.gainValue,
            samplingFrequency = samplingFrequency,

            separatorIndexes = waveformSeparatorIndexes,
            orientation = orientation,

            majorLineColor = ecgAnalysisColorsLight.majorGrid.toColorArgb(),
            minorLineColor = ecgAnalysisColorsLight.minorGrid.toColorArgb(),

            traceColor = ecgAnalysisColorsLight.ecgSignal.toColorArgb(),
            parallelWaveformSeparatorColor = ecgAnalysisColorsLight.waveformSeparator.toColorArgb()
        )

        // The label uses the same index space as the range, with the chart sampling frequency.
        val waveformImage = EcgReportViewPage.Waveform.Parallel(
            id = pageId,
            leads = leadsNames,
            selectionAbsolutIndexes = selectionAbsolutIndexes,
            gain = gain,
            speed = speed,
            orientation = orientation,
            samplingRangeLabel = (selectionAbsolutIndexes.toIntervalString(samplingFrequency))
        )

        // Initial status emitted first by buildPdfPages.
        val status = EcgReportState.Status.Generating
        // The chart model's JSON, not the view page's, is hashed, so the cache key follows what is
        // actually drawn.
        val serializedWaveformChartPage = json.encodeToString(
            WaveformChartPage.serializer(),
            parallelWaveformChart
        )

        // MD5 of the serialized chart identifies the page content
        val hash = HashingSink.Companion.md5(blackholeSink()).use { hashingSink ->
            hashingSink.buffer().use { bufferedSink -> bufferedSink.writeUtf8(serializedWaveformChartPage) }
            // Hex digest read after the buffered sink is closed and flushed.
            hashingSink.hash.hex()
        }

        // Couples the view page with its digest for the cache lookup.
        val pageAsPdf = EcgReportState.PageAsPdf(
            page = waveformImage,
            status = status,
            hash = hash
        )

        // Every rendered page of this PDF gets the same page id and page number.
        buildPdfPages(
            reportId = reportId,
            pageAsPdf = pageAsPdf,
            pageId = { pageId },
            pageNumber = { pageNumber },
            builder = parallelPageBuilder(parallelWaveformChart, reportId)
        )
    }

/**
 * Builds the HRV page: the original absolute range is moved to downsampled indexes for the title
 * and time label, the HrvPage model is created and hashed, and buildPdfPages emits the Generating
 * state followed by the cached or built result.
 */
@OptIn(ExperimentalUuidApi::class)
    override fun addHrvPageAndBuildPdf(
        reportId: Uuid,
        absoluteIndexes: IntRange,
        hrvData: List<List<HrvPoint>>,
        histogramStep: Int,
        minimumHeartRate: Int,
        meanHeartRate: Int,
        maximumHeartRate: Int,
        recordInfos: EcgAnalysisRecordInfos,
        waveformsInfos: AnalysisWaveformsInfos,
        orientation: PageOrientation,
        pageNumber: Int,
        pageId: Uuid
    ): Flow<List<EcgReportState.PageAsImage>> = flow {
        logger.d { "Generating hrv chart page" }

        // Downsampled indexes pair with the chart sampling frequency when the range is turned into
        // a time label.
        val downSampledAbsoluteIndexes = absoluteIndexes.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
            waveformsInfos
        )

        // The title reads HRV analysis, exam info, then the interval of the selection.
        val chartTitle = this@EcgReportPdfServiceImpl.getHrvTitle(
            recordInfos = recordInfos,
            indexes = downSampledAbsoluteIndexes,
            samplingFrequency = waveformsInfos.chartSamplingFrequency
        )

        // The HrvPage model holds the title, the HRV points, the histogram step and the heart-rate
        // summary; it is what is hashed and drawn.
        val hrvPage = HrvPage.create(
            chartTitle,
            "",
            hrvData,
            histogramStep,
            minimumHeartRate,
            meanHeartRate,
            maximumHeartRate,
            waveformsInfos
        )

        // Time label of the selection in hours, minutes and seconds.
        val contentString = downSampledAbsoluteIndexes.toIntervalString(waveformsInfos.chartSamplingFrequency)

        // The view page keeps the original absolute range, while its time label was computed from
        // the downsampled range.
        val hrvPageAsViewPage = EcgReportViewPage.Hrv(
            id = pageId,
            displayedTimeInterval = absoluteIndexes,
            histogramStep = histogramStep,
            orientation = orientation,
            timeString = contentString,
            minimumHeartRate = minimumHeartRate,
            meanHeartRate = meanHeartRate,
            maximumHeartRate = maximumHeartRate
        )

        val status = EcgReportState.Status.Generating

        // The cache key is the digest of the HrvPage model, so a new histogram step or rate
        // changes it.
        val hrvPageAsPdf = EcgReportState.PageAsPdf(
            page = hrvPageAsViewPage,
            status = status,
            // MD5 hex digest of the serialized page
            hash = HrvPage.serializer().run {
                // Serialized with the shared Json configuration, like every other digest.
                val serializedString = json.encodeToString(this, hrvPage)
                HashingSink.md5(blackholeSink()).use { hashingSink ->
                    hashingSink.buffer().use { bufferedSink ->
                        bufferedSink.writeUtf8(serializedString)
                    }
                    // Hex digest read after the buffered sink is closed.
                    hashingSink.hash.hex()
                }
            }
        )

        // Every rendered page of this PDF gets the same page id and page number.
        buildPdfPages(
            reportId = reportId,
            pdf = hrvPageAsPdf,
            pageIdGenerator = { pageId },
            pageIndexGenerator = { pageNumber },
            pageToByteArrayExecutor = {
                buildHrvPageBytes(reportId = reportId, builderPage = hrvPage)
            }
        )
    }

/**
 * Public entry for merging; it forwards every state of the three-argument overload, which takes
 * the same values in a different order.
 */
override suspend fun mergePdfsToSinglePdf(
        reportId: Uuid,
        generatedPages: List<EcgReportState.PageAsImage>,
        outputFile: Path
    ): Flow<EcgReportPdfState> = flow {
        // Arguments follow the other overload's order: pages, output path, then report id.
        mergePdfsToSinglePdf(
            generatedPages,
            outputFile,
            reportId
        ).collect {
            emit(it)
        }
    }

/**
 * Reduces page statuses to one report state: any NoLeadData page wins over other failures, any
 * other non-Generated page, including one still Generating, counts as a generation failure, and an
 * empty list passes as Generated.
 */
override suspend fun getEcgReportPdfStateFromEcgReportPages(
		pages: List<EcgReportState.PageAsImage>
	): EcgReportPdfState {
		// Checked first, so a report with both missing lead data and other failures reports the
		// missing lead data.
		if (pages.any { it.status is EcgReportState.Status.Error.NoLeadData }) {
			val result = BuildEcgReportPdfResult.Error.NoEcgLeadData
			return EcgReportPdfState.Error(result, getString(Res.string.failed_to_build_ecg_pdf_no_data))
		}
		// Pages still in Generating also fail this check.
		if (pages.any { it.status !is EcgReportState.Status.Generated }) {
			val result = BuildEcgReportPdfResult.Error.FailedToGeneratePages
			return EcgReportPdfState.Error(result, getString(Res.string.failed_to_generate_pdf))
		}
		// Reached only when every page is Generated.
		return EcgReportPdfState.Generated(BuildEcgReportPdfResult.Success)
	}

/**
 * Emits the page's initial state, then the final state from the cache or from build, so a
 * collector gets two rounds of page entries per call.
 */
private suspend fun FlowCollector<List<EcgReportState.PageAsImage>>.buildPdfPages(
		reportId: Uuid,
		initialPdfState: EcgReportState.PageAsPdf,
		generatePageId: (Int) -> Uuid,
		generatePageNumber: (Int) -> Int,
		useCache: Boolean = true,
		build: suspend (previousState: EcgReportState.PageAsPdf) -> EcgReportState.PageAsPdf,
	) {
		// First emission, showing the page in its initial state while the build or cache read
		// runs.
		generatePageStateFromPdfState(
			pdfState = initialPdfState,
			generatePageId = generatePageId,
			generatePageNumber = generatePageNumber
		)

		// The initial state's digest is the cache key for this page.
		val hash = initialPdfState.dataHash
		// The build lambda always receives the initial state, not any intermediate state.
		val finalPdfState = buildPdfIfNecessary(
			reportId = reportId,
			previousState = initialPdfState,
			hash = hash,
			useCache = useCache,
			build = {
				build(initialPdfState)
			}
		)
		// The second emission replaces the first in the collector with the Generated or error
		// entries.
		generatePageStateFromPdfState(
			pdfState = finalPdfState,
			generatePageId = generatePageId,
			generatePageNumber = generatePageNumber
		)
	}

// Uses the cached page PDF when caching is enabled and a match exists, otherwise builds it.
	private suspend fun buildPdfIfNecessary(
		reportId: Uuid,
		previousState: EcgReportState.PageAsPdf,
		hash: String,
		useCache: Boolean,
		build: suspend () -> EcgReportState.PageAsPdf,
	): EcgReportState.PageAsPdf {
		// The cache key is this page id with the report id and digest.
		val pageId = previousState.page.id
		// Disabled caching builds every time and skips the lookup.
		return if (useCache.not()) {
			build()
		} else {
			// A page stored under a different digest is not returned, so changed content is
			// rebuilt.
			val cachedData = fileCache.loadEcgReportPagePdf(
				reportId = reportId,
				pageId = pageId,
				dataHash = hash
			)
			if (cachedData == null) {
				logger.d { "Page $pageId not found in cache!" }
				// The build path also caches a successful result through updatePdfStateWithResult.
				build()
			} else {
				logger.d { "Page $pageId found in cache!" }
				// The cached source is read fully into memory and closed; nothing is saved back to
				// the cache in this case.
				previousState.copy(
					status = EcgReportState.Status.Generated(
						data = cachedData.buffer().use { it.readByteArray() }
					)
				)
			}
		}
	}

// Turns a PDF build result into the page state; on success the PDF is cached and kept in memory.
    private suspend fun EcgReportState.PageAsPdf.updatePdfStateWithResult(
        reportId: Uuid,
        result: EcgReportPdfBuilderResult,
        source: Source,
    ): EcgReportState.PageAsPdf = when (result) {
        // Only a successful build saves the bytes to the cache; both error results leave the cache
        // untouched.
        EcgReportPdfBuilderResult.Success -> source.buffer()
            .use { tempBuffer ->
                try {
                    // Saves a peek of the buffer, which reads without consuming, so the same bytes
                    // are still there for the state below.
                    fileCache.saveEcgReportPagePdf(
                        reportId = reportId,
                        pageId = page.id,
                        currentDataHash = dataHash,
                        bytes = tempBuffer.peek(),
                    )
                    // Logged only after the save returned without throwing.
                    logger.d { "Page ${page.id} saved to cache" }

                    // Reads the whole buffer into the Generated status that
                    // generatePageStateFromPdfState renders.
                    copy(
                        status = EcgReportState.Status.Generated(
                            data = tempBuffer.readByteArray(),
                        ),
                    )
                } catch (ex: Exception) {
                    // A failed save turns the whole page into an error, even though the PDF was
                    // built, which also keeps the report from being merged.
                    logger.e(ex) { "Failed to save page ${page.id} to cache" }
                    // Uses the exception's message, or "Unknown error" when it has none, in the
                    // localized save-failure text.
                    copy(
                        status = EcgReportState.Status.Error.Generic(
                            message = getString(Res.string.failed_to_save_pdf_due, ex.message ?: "Unknown error")
                        )
                    )
                }
            }

        is EcgReportPdfBuilderResult.Error -> {
            // The localized failure text is joined with the builder's own message.
            val message = "${getString(Res.string.failed_to_generate_pdf)}. ${result.message}"
            logger.e { message }
            copy(
                status = EcgReportState.Status.Error.Generic(message = message)
            )
        }

        is EcgReportPdfBuilderResult.NetworkError -> {
            // Network errors get their own status so the user is told to check the connection.
            val message = "${getString(Res.string.check_your_internet_connection)}."
            logger.w { message }
            copy(
                status = EcgReportState.Status.Error.NetworkError(message = message)
            )
        }
    }

/**
 * Flow-collector variant: each list of page entries is emitted into the surrounding flow.
 */
suspend fun FlowCollector<List<EcgReportState.PageAsImage>>.generatePageStateFromPdfState(
        pdfState: EcgReportState.PageAsPdf,
        generatePageId: (Int) -> Uuid,
        generatePageNumber: (Int) -> Int,
    ) {
        generatePageStateFromPdfState(pdfState, generatePageId, generatePageNumber) { emit(it) }
    }

/**
 * Producer variant for channelFlow builders: each list is sent through the channel instead of
 * emitted.
 */
suspend fun ProducerScope<List<EcgReportState.PageAsImage>>.generatePageStateFromPdfState(
        pdfState: EcgReportState.PageAsPdf,
        generatePageId: (Int) -> Uuid,
        generatePageNumber: (Int) -> Int,
    ) {
        generatePageStateFromPdfState(pdfState, generatePageId, generatePageNumber) { send(it) }
    }

/**
 * Turns a PDF state into page image entries: a Generated PDF is rendered into one image per page,
 * and each image gets its id and number from the generators by page index; a failed render or any
 * other status yields one entry for index 0.
 */
override suspend fun generatePageStateFromPdfState(
        pdfState: EcgReportState.PageAsPdf,
        generatePageId: (Int) -> Uuid,
        generatePageNumber: (Int) -> Int,
        pageOutput: suspend (List<EcgReportState.PageAsImage>) -> Unit
    ) {

        // The debug string shows byte counts rather than PDF content.
        logger.d { "saving generatedPdfStates to key ${pdfState.page.id}: ${pdfState.toStringDebug()}" }

        // Only Generated states are rendered; Generating and error statuses pass through
        // unchanged.
        when (val status = pdfState.status) {
            is EcgReportState.Status.Generated -> {
                // Filled by imageDataSink, one buffer per page the converter renders, in render
                // order.
                val pagesBuffers: MutableList<Buffer> = mutableListOf()

                // The PDF bytes are passed in as an okio buffer, and rendering always uses
                // portrait orientation here, whatever the page's own orientation.
                pdfToImageConverter.convertPdfPagesToImages(
                    pdfData = Buffer().use { it.write(status.data) },
                    pageOrientation = PageOrientation.PORTRAIT,
                    // Each rendered page is written into its own buffer
                    imageDataSink = { numberOfPage ->
                        val buffer = Buffer()
                        pagesBuffers.add(buffer)
                        buffer
                    }
                ).onSuccess {
                    // One entry per rendered page; its index drives generatePageId and
                    // generatePageNumber, and every entry shares the view page and the digest.
                    pageOutput(
                        pagesBuffers.mapIndexed { index, buffer ->
                            EcgReportState.PageAsImage(
                                page = pdfState.page,
                                status = EcgReportState.Status.Generated(buffer.use { it.readByteArray() }),
                                id = generatePageId(index),
                                pageNumber = generatePageNumber(index),
                                dataHash = pdfState.dataHash
                            )
                        }
                    )
                }.onFailure { error ->
                    logger.e(error) { "failed to convert cover page to image" }
                    // A render failure becomes a single Generic error entry at index 0, even
                    // though the PDF itself was built.
                    pageOutput(
                        listOf(
                            EcgReportState.PageAsImage(
                                page = pdfState.page,
                                status = EcgReportState.Status.Error.Generic("Failed to convert cover page to image"),
                                id = generatePageId(0),
                                pageNumber = generatePageNumber(0),
                                dataHash = pdfState.dataHash
                            )
                        )
                    )
                }
            }
            else -> {
                // Any status other than Generated is passed on as a single entry at index 0.
                pageOutput(
                    listOf(
                        EcgReportState.PageAsImage(
                            page = pdfState.page,
                            status = status,
                            id = generatePageId(0),
                            pageNumber = generatePageNumber(0),
                            dataHash = pdfState.dataHash
                        )
                    )
                )
            }
        }
    }

    /**
     * Turns a sample range into "start - end" text: both endpoints are converted to durations with
     * the sampling frequency and formatted as hours, minutes and seconds.
     */
    private fun IntRange.toIntervalString(samplingFrequency: Float, separator: String = " - "): String {
        return "${sampleIndexToDuration(first, samplingFrequency).toHoursMinutesSecondsString()}${separator}${
            sampleIndexToDuration(
                last,
                samplingFrequency
            ).toHoursMinutesSecondsString()
        }"
    }

/**
 * The waveform title is the exam info line; it never returns null even though the type allows it.
 */
private suspend fun getWaveformTitle(recordInfos: EcgAnalysisRecordInfos): String? = getExamInfo(recordInfos)

    /**
     * Footnote reads "<speed>; <gain>", followed by "; <filter summary>" only when filters are not
     * null.
     */
    private suspend fun getWaveformFootnote(
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?
    ): String? = "${speed.fullDisplayText}; ${gain.fullDisplayText}${filters?.let { "; ${it.resume()}" } ?: ""}"

// "<HRV analysis> - <exam info> - <interval>: [<range as time interval>]"
    private suspend fun getHrvTitle(
        recordInfos: EcgAnalysisRecordInfos,
        indexes: IntRange,
        samplingFrequency: Float
    ): String {
        return buildString {
            append(getString(Res.string.hrv_analysis))
            append(" - ")
            // The exam info sits between the analysis name and the interval.
            append(getExamInfo(recordInfos))
            append(" - ")
            append(getString(Res.string.interval))
            append(": [" + indexes.toIntervalString(samplingFrequency) + "]")
        }
    }

// "<patient info> - <record date>"
    private suspend fun getExamInfo(recordInfos: EcgAnalysisRecordInfos): String {
        return buildString {
            val patientName = recordInfos.patientName
            val patientSex = recordInfos.patientSex
            // Species and breed come from lookups against the strings repository and static data,
            // and each may be null.
            val species = with(recordInfos) { getPatientSpeciesOrNull(stringsRepository, staticData) }
            val breed = with(recordInfos) { getPatientBreedOrNull(stringsRepository, staticData) }
            append(getPatientInfo(patientName, patientSex, species, breed))
            append(" - ")
            // The record date is formatted as a date and time by the strings repository.
            append(stringsRepository.getDateAtTime(recordInfos.recordDate))
        }
    }

    /**
     * Builds the patient part of the exam info, for example "name, M, species, breed"; with a null
     * name only the localized empty-patient text is written, and species and breed are ignored.
     */
    private suspend fun getPatientInfo(
        name: String?,
        gender: Gender?,
        species: PatientSpecies?,
        breed: PatientBreed?,
    ): String {
        return buildString {
            if (name != null) {
                append(name)
                // This comma is added whether or not a gender letter follows.
                append(", ")
                // Only male and female produce a letter; any other or null gender adds nothing.
                when (gender) {
                    Gender.MALE -> append("M")
                    Gender.FEMALE -> append("F")
                    else -> {}
                }
                // Species and breed are each added with a leading comma only when known.
                if (species != null) {
                    append(", ")
                    append(species.name)
                }
                if (breed != null) {
                    append(", ")
                    append(breed.name)
                }
            } else {
                // Used in place of the whole patient description.
                append(getString(Res.string.empty_patient))
            }
        }
    }

// Builds the report text describing each filter of the pipeline.
    private suspend fun FilterPipeline.resume(): String {
        return buildString {
            append(getString(Res.string.filters_text))
            append(":")
            // Only V1 pipelines are described; the text then holds just the label and colon.
            when (val pipeline = this@resume) {
                is FilterPipeline.V1 -> {
                    // Each filter adds a space before and a semicolon after, so a Generic filter,
                    // which adds no text of its own, still leaves " ;".
                    for (filter in pipeline.filters) {
                        append(" ")
                        when (filter) {
                            is FilterDefinition.Butter -> {
                                when (filter.responseType) {
                                    FilterResponseType.LOW_PASS -> {
                                        append(getString(Res.string.low_pass))
                                        // Low-pass cutoffs use 0 decimal places.
                                        appendFrequency(filter.cutoffFrequency, 0)
                                    }

                                    FilterResponseType.HIGH_PASS -> {
                                        // High-pass, band-pass and band-stop cutoffs use 2 decimal
                                        // places.
                                        append(getString(Res.string.high_pass))
                                        appendFrequency(filter.cutoffFrequency, 2)
                                    }

                                    FilterResponseType.BAND_PASS -> {
                                        append(getString(Res.string.band_pass))
                                        appendFrequency(filter.cutoffFrequency, 2)
                                    }

                                    FilterResponseType.BAND_STOP -> {
                                        append(getString(Res.string.band_stop))
                                        appendFrequency(filter.cutoffFrequency, 2)
                                    }
                                }
                            }

                            is FilterDefinition.Generic -> {}
                            is FilterDefinition.Notch -> {
                                // Notch frequency and width use 0 decimal places, joined by " - "
                                // and the width label.
                                append(getString(Res.string.notch))
                                appendFrequency(filter.notchFrequency, 0)
                                append(" - ")
                                append(getString(Res.string.width_text))
                                appendFrequency(filter.width, 0)
                            }
                        }
                        // Closes each filter's entry.
                        append(";")
                    }
                }
            }
        }
    }

// MD5 hex digest of the model's JSON encoding.
    private inline fun <reified T> generateHash(model: T): String =
        json.encodeToString(model).let { string: String ->
            HashingSink.md5(blackholeSink())
                .use { sink: HashingSink ->
                    sink
                        .buffer()
                        .use {
                            // The reified type lets encodeToString look up the serializer; the
                            // JSON is written in UTF-8 into the hashing sink.
                            it.writeUtf8(string)
                        }

                    // Read after the buffered sink is closed, so the digest covers the whole
                    // string.
                    sink.hash.hex()
                }
        }

/**
 * Returns the chart page id for every index.
 */
private fun EcgReportChartPage.Waveform.MiniHolter.V1.id(index: Int): Uuid =
        id

/**
 * Returns the base page number for every index.
 */
private fun pageNumber(pageNumber: Int, index: Int): Int =
        pageNumber

/**
 * Returns the parallel chart page id for every index.
 */
private fun EcgReportChartPage.Waveform.Parallel.V1.id(i: Int): Uuid = id

    /**
     * Returns a new buffer after appending it to pageBuffers, so the list order matches the order
     * in which sinks are requested.
     */
    private fun newPageSink(
        pageBuffers: MutableList<Buffer>,
        index: Int,
    ): Sink = Buffer()
        .also { imageBuffer: Buffer ->
            pageBuffers += imageBuffer
        }

/**
 * Appends " <value> Hz", with the value formatted to the given number of decimal places.
 */
private fun StringBuilder.appendFrequency(
        frequency: Float,
        precision: Int,
    ) {
        val frequencyStr: String = frequency.formatAsStringOrDashIfNull(precision)
        append(" $frequencyStr Hz")
    }

}

/**
 * Short text for the log line in generatePageStateFromPdfState: the status, with a byte count or
 * error message, then the digest.
 */
private fun EcgReportState.PageAsPdf.toStringDebug(): String {
    // A local copy of the property allows smart casts in the when below.
    val status = status
    val data = when (status) {
        is EcgReportState.Status.Generated -> "Generated(${status.data.size} bytes)"
        is EcgReportState.Status.Error -> "Error(${status.message})"
        // The when covers Generated, any Error and Generating.
        EcgReportState.Status.Generating -> "Generating"
    }
    return "$data - Hash: $dataHash"
}
