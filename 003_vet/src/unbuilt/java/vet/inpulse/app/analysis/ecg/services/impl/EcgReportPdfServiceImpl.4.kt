/*
 * Builds ECG report pages as PDFs and reports each page's progress as view states. The HRV path
 * keeps only the HRV points that fall inside the page's selection range. It picks a histogram step
 * and forwards every state from addHrvPageAndBuildPdf into the caller's producer channel. The
 * cover page path first emits Generating, then gets the PDF bytes. It reuses cached bytes keyed by
 * the cover data hash or builds and caches new ones. It then renders the PDF into per-page images
 * and ends with a Generated or error status.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okio.Buffer
import okio.buffer
import vet.inpulse.app.analysis.ecg.utils.calculateHrv
import vet.inpulse.app.analysis.ecg.utils.convertRelativeIndexToAbsoluteIndex
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.acquisition.toBpm
import vet.inpulse.core.models.model.EcgReportChartPage
import vet.inpulse.core.models.model.EcgRhythmAnalysis
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.utils.getHistogramStepFromBpmList
import vet.inpulse.core.models.utils.toRRList
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.shared.models.CoverPage
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.repository.FileCache

/**
 * The builder and converter do the PDF and image work, and the file cache holds the cover page PDF
 * bytes here.
 */
internal class EcgReportPdfServiceImpl(
    private val pdfBuilder: EcgReportPdfBuilder,
    private val pdfToImageConverter: PdfToImageConverter,
    private val fileCache: FileCache,
    private val logger: LoggerInterface
) : EcgReportPdfService {

    /**
     * Runs as an extension on a ProducerScope, so its states go into the channel of whatever
     * producer or channelFlow called it.
     */
    private suspend fun ProducerScope<EcgReportPageViewState>.createHrvPageFromModel(
        rhythmRootAnalysis: EcgRhythmAnalysis,
        waveformsInfos: AnalysisWaveformsInfos,
        ecgReportChartPage: EcgReportChartPage.Hrv.V1,
        recordInfos: EcgAnalysisRecordInfos,
        filters: FilterPipeline,
        page: Int
    ) {
        // Only the V1 rhythm analysis is handled, and any other variant throws here.
        if (rhythmRootAnalysis !is EcgRhythmAnalysis.V1) throw NoWhenBranchMatchedException()
        val samplingFrequencies = waveformsInfos.samplingFrequencies
        val selectionRange = ecgReportChartPage.selectionRange
        // Only the first list element is used, and an empty list or a non-V1 element returns
        // without sending any state.
        val rhythmAnalysis = rhythmRootAnalysis.list.firstOrNull() as? EcgRhythmAnalysis.Element.V1 ?: return

        // Each entry of rIndexes belongs to one waveform, and its index must also be valid in
        // absoluteStartIndexes and samplingFrequencies or the lookups throw.
        val hrvOfRhythmAnalysis: List<List<HrvPoint>> = rhythmAnalysis.rIndexes.mapIndexed { index, rIndexes ->

            val absoluteStartIndex = waveformsInfos.absoluteStartIndexes[index].toInt()

            calculateHrv(rIndexes, samplingFrequencies[index].toFloat())
                .filter {
                    // The R index is relative to its waveform, so it is turned into an absolute
                    // index before it is compared with the absolute selection range.
                    val removedPaddingIndex = convertRelativeIndexToAbsoluteIndex(
                        absoluteStartIndex,
                        it.rIndex
                    )

                    // Keep only the points inside the selection
                    removedPaddingIndex in selectionRange
                }
        }

        // A step stored on the page wins, and otherwise it is derived from the already filtered
        // points, so only beats inside the selection shape it.
        val stepHistogram = ecgReportChartPage.histogramStep ?: run {
            val hrvForStepHistogram = hrvOfRhythmAnalysis
                .toRRList()
                .flatten()

            // get step of histogram class for all visible waveforms
            val bpmPerRR = hrvForStepHistogram.map { rrSeconds ->
                toBpm(rrSeconds.toFloat())
            }
            // Caps the histogram at 40 classes when choosing the step.
            bpmPerRR.getHistogramStepFromBpmList(maxClasses = 40)
        }

        // Each state from the builder is forwarded with send, which suspends while the channel is
        // full.
        addHrvPageAndBuildPdf(
            selectionRange = selectionRange,
            hrv = hrvOfRhythmAnalysis,
            stepHistogram = stepHistogram,
            hrMin = rhythmAnalysis.minFrequency.toInt(),
            hrMean = rhythmAnalysis.meanFrequency.toInt(),
            hrMax = rhythmAnalysis.maxFrequency.toInt(),
            recordInfos = recordInfos,
            waveformsInfos = waveformsInfos,
            orientation = PageOrientation.LANDSCAPE,
            pageNumber = page,
        ).collect { pageState ->
            send(pageState)
        }
    }

    /**
     * Cold flow: every collection repeats the cache lookup, generation and conversion.
     */
    override fun updateCoverPagePdf(data: CoverPage): Flow<EcgReportPageViewState> = flow {
        val pageViewState = EcgReportPageViewState.CoverPage(
            pageNumber = 0, // cover page is always first page in report
            status = EcgReportPageViewState.Status.Generating,
        )
        emit(pageViewState)

        // if the cover page data has not changed, reuse the previously generated file
        val uid = data.hash()
        // A cache hit skips PDF generation entirely.
        val pdfBytes = fileCache.readFromCache(uid)?.let {
            logger.d { "Cover page found in cache!" }
            it.buffer().readByteArray()
        } ?: run {
            logger.d { "Generating cover page" }
            val sink = Buffer()
            val result = pdfBuilder.generateCoverPagePdf(data, sink)
            // On a builder failure, the error status is emitted and the flow ends, so nothing is
            // cached.
            if (result !is EcgReportPdfBuilderResult.Success) {
                emit(
                    pageViewState.withStatus(
                        status = EcgReportPageViewState.Status.Error.Generic("Failed to generate cover page")
                    )
                )
                return@flow
            }

            // peek reads the buffer without consuming it, so the readByteArray on the next line
            // still gets the full PDF.
            fileCache.writeToCache(uid, sink.peek())
            sink.readByteArray()
        }

        val cpImages = mutableListOf<Buffer>()
        // A fresh buffer is built from the bytes, so the converter never consumes pdfBytes, which
        // is still sent in the Generated status.
        val sourcePdf = Buffer().apply { write(pdfBytes) }

        val result = pdfToImageConverter.convertPdfPagesToImages(
            sourcePdf = sourcePdf,
            sinkFactory = { pageIndex ->
                Buffer().also {
                    cpImages.add(it)
                }
            },
            orientation = PageOrientation.PORTRAIT,
        )

        if (result.isSuccess) {
            // The image buffers are read only after conversion has returned.
            val images = cpImages.map { it.readByteArray() }
            emit(
                pageViewState.withStatus(
                    status = EcgReportPageViewState.Status.Generated(
                        value = pdfBytes,
                        images = images,
                    )
                )
            )
            return@flow
        }

        // On a failed conversion, the error is logged and an error status is emitted instead of
        // Generated.
        result.exceptionOrNull()?.let { error ->
            logger.e(error) { "failed to convert cover page to image" }
            emit(
                pageViewState.withStatus(
                    status = EcgReportPageViewState.Status.Error.Generic("Failed to convert cover page to image")
                )
            )
        }
    }
}
