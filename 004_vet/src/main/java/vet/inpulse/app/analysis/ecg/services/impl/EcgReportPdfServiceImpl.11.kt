package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.uuid.Uuid
import okio.Buffer
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.getLogger
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

class EcgReportPdfServiceImpl(private val pdfToImageConverter: PdfToImageConverter) :
    EcgReportPdfService {

    private val logger: LoggerInterface = getLogger<EcgReportPdfServiceImpl>()

    override suspend fun generatePageStateFromPdfState(
        pdfState: EcgReportState.PageAsPdf,
        generatePageId: (Int) -> Uuid,
        generatePageNumber: (Int) -> Int,
        pageOutput: suspend (List<EcgReportState.PageAsImage>) -> Unit
    ) {

        logger.d { "saving generatedPdfStates to key ${pdfState.page.id}: ${pdfState.toStringDebug()}" }

        when (val status = pdfState.status) {
            is EcgReportState.Status.Generated -> {
                // The converter calls the sink once per rendered page, so the list order matches
                // page order and each index picks that page's id and number. Each buffer is read
                // once and closed when the images are emitted.
                val pagesBuffers: MutableList<Buffer> = mutableListOf()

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
                    // All pages go out in one call. If no page is rendered, an empty list is
                    // emitted.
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
                    // A failed conversion still emits one page, at index 0, so the page slot
                    // appears with an error status and not silently missing.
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
                // A status other than Generated is passed through unchanged as a single page at
                // index 0, keeping the source page's hash.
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
     * Both the first and last sample indexes are converted, so the end of the interval is
     * inclusive.
     */
    private fun IntRange.toIntervalString(samplingFrequency: Float, separator: String = " - "): String {
        return "${sampleIndexToDuration(first, samplingFrequency).toHoursMinutesSecondsString()}${separator}${
            sampleIndexToDuration(
                last,
                samplingFrequency
            ).toHoursMinutesSecondsString()
        }"
    }

    private suspend fun getWaveformTitle(recordInfos: EcgAnalysisRecordInfos): String? = getExamInfo(recordInfos)

    /**
     * The filter segment is appended only when filters is non-null, so a null pipeline gives just
     * speed and gain.
     */
    private suspend fun getWaveformFootnote(
        speed: EcgSpeed,
        gain: EcgGain,
        filters: FilterPipeline?
    ): String? = "${speed.fullDisplayText}; ${gain.fullDisplayText}${filters?.let { "; ${it.resume()}" } ?: ""}"
}
