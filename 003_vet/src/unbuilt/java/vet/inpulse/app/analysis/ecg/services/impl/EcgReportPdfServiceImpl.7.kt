/*
 * Turns one ECG report page into a view state that holds its PDF bytes and a rendered image. A
 * caller-supplied build operation writes the PDF into an in-memory buffer. A failed build emits
 * either a generic or a network error state and stops there. On success, the converter renders the
 * first PDF page into a second buffer. The collector then gets either a generated state with both
 * byte arrays or a generic error, and both stages are timed and logged at debug level.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.unknown_error
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.FlowCollector
import okio.Buffer
import okio.Sink
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.core.pdfBuilder.imageRenderer.PdfToImageConverter
import vet.inpulse.core.pdfBuilder.shared.pdf.EcgReportPdfBuilderResult
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.PageOrientation

/**
 * Each call works on its own fresh buffers; the only fields are the injected converter and logger.
 */
class EcgReportPdfServiceImpl(
    private val pdfToImageConverter: PdfToImageConverter,
    private val logger: LoggerInterface
) : EcgReportPdfService {

    // Builds the PDF chart page from the given operation, converts its first page to an image,
    // and emits the resulting page view state.
    private suspend fun FlowCollector<EcgReportPageViewState>.buildPdfChartPageAndImageAndUpdateViewState(
        page: EcgReportPageViewState,
        orientation: PageOrientation,
        buildPageOp: suspend (sink: Sink) -> EcgReportPdfBuilderResult
    ) {
        val pdfBuffer = Buffer()
        // The timer wraps only the build operation, so the logged duration leaves out the
        // error-message lookup that follows.
        val (result, pdfBuilderDuration) = measureTimedValue { buildPageOp(pdfBuffer) }
        logger.d { "PDF Builder duration: $pdfBuilderDuration" }
        when (result) {
            EcgReportPdfBuilderResult.Success -> {
                // OK
            }

            is EcgReportPdfBuilderResult.Error -> {
                // The localized prefix and the builder's message are joined with a period and a
                // space, and the same text is both logged and shown.
                val message =
                    "${getString(Res.string.failed_to_generate_pdf)}. ${result.message}"
                logger.e { message }
                emit(
                    page.withStatus(EcgReportPageViewState.Status.Error.Generic(message))
                )
                return
            }

            is EcgReportPdfBuilderResult.NetworkError -> {
                // Network failures show only the localized hint and, unlike the generic case, are
                // not logged as errors.
                val message = "${getString(Res.string.check_your_internet_connection)}."
                emit(
                    page.withStatus(EcgReportPageViewState.Status.Error.NetworkError(message))
                )
                return
            }
        }

        val imageBuffer = Buffer()
        val (recognitionResult, imageConverterDuration) = measureTimedValue {
            // Because peek reads the PDF without consuming it, pdfBuffer still holds every byte
            // for the generated state below.
            pdfToImageConverter.convertPdfFirstPageToImage(
                pdf = pdfBuffer.peek(),
                orientation = orientation,
                sink = imageBuffer,
            )
        }

        logger.d { "Image converter duration: $imageConverterDuration" }

        // On success the image goes into a one-element list, and both buffers are drained by
        // readByteArray only at this point.
        recognitionResult.onSuccess {
            logger.d { "PDF to image conversion success" }
            emit(
                page.withStatus(
                    EcgReportPageViewState.Status.Generated(
                        pdf = pdfBuffer.readByteArray(),
                        image = listOf(imageBuffer.readByteArray())
                    )
                )
            )
        }.onFailure {
            logger.e(it) { "Failed to convert pdf to image" }
            // If the failure has no message, the localized unknown-error text is used instead.
            emit(
                page.withStatus(
                    EcgReportPageViewState.Status.Error.Generic(
                        message = it.message ?: getString(Res.string.unknown_error)
                    )
                )
            )
        }
    }

}
