package vet.inpulse.core.pdfBuilder.shared.utils

import okio.Sink
import okio.buffer
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

/**
 * Converts a [LocalPdfCompilerResult] to a [ReportPdfBuilderResult] and writes the output to the
 * provided [output] [Sink] if the compilation was successful.
 *
 * @param output The [Sink] to write the generated PDF to if the compilation is successful.
 * @return A [ReportPdfBuilderResult] indicating the success or failure of the PDF generation.
 */
fun LocalPdfCompilerResult.toOutputSinkIfSuccess(output: Sink): ReportPdfBuilderResult =
    when (this) {
        is LocalPdfCompilerResult.Success -> {
            // Both buffers are closed by use, so the caller's sink is closed here even on success;
            // the compiled PDF source is fully drained and released before returning.
            output.buffer().use { sink ->
                outputPdf.buffer().use { source ->
                    sink.writeAll(source)
                }
            }
            // Success is reported only after every byte has been copied; a write failure throws
            // instead of returning a result.
            ReportPdfBuilderResult.Success
        }

        is LocalPdfCompilerResult.Timeout -> {
            // A timeout carries no process output, so only a fixed message is returned.
            ReportPdfBuilderResult.Error("Error generating PDF page: Timeout")
        }

        is LocalPdfCompilerResult.Error -> {
            // Both the process output and the cause are embedded via string templates, so null
            // values appear as "null".
            ReportPdfBuilderResult.Error(
                "Error generating PDF page: ProcessOutput $processOutput, " +
                    "Cause: $cause",
            )
        }
    }
