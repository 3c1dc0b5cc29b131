/*
 * Checks toOutputSinkIfSuccess, which maps a local PDF compiler result to the report builder
 * result. On success it copies the compiled bytes into the output sink. Timeout and Error become
 * an Error whose message names the cause, and the sink is not written.
 */
package vet.inpulse.core.pdfBuilder.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import okio.Buffer
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.utils.toOutputSinkIfSuccess

class CompilerResultTest {
    @Test
    fun compiledPdfIsCopiedToTheOutputOnlyOnSuccess() {
        val output = Buffer()
        val pdf = Buffer().writeUtf8("%PDF-1.7 body")
        // Success reports ReportPdfBuilderResult.Success and copies the PDF buffer's exact bytes
        // into the output.
        assertEquals(ReportPdfBuilderResult.Success, LocalPdfCompilerResult.Success(pdf).toOutputSinkIfSuccess(output))
        assertEquals("%PDF-1.7 body", output.readUtf8())

        val untouched = Buffer()
        assertEquals(
            ReportPdfBuilderResult.Error("Error generating PDF page: Timeout"),
            LocalPdfCompilerResult.Timeout.toOutputSinkIfSuccess(untouched),
        )
        // The Error message includes the process exit code (1) and the cause, which is printed as
        // "null" when absent.
        assertEquals(
            ReportPdfBuilderResult.Error("Error generating PDF page: ProcessOutput 1, Cause: null"),
            LocalPdfCompilerResult.Error(1, null).toOutputSinkIfSuccess(untouched),
        )
        // Both failures shared the same buffer, and it is still empty.
        assertEquals(0L, untouched.size)
    }
}
