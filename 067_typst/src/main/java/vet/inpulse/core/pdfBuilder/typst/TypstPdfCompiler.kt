/*
 * Declares the contract for compiling a Typst template with JSON data into a PDF within a time
 * limit.
 */
package vet.inpulse.core.pdfBuilder.typst

import kotlin.time.Duration
import okio.Path
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult

interface TypstPdfCompiler {
    val fontsFolder: Path
    suspend fun compile(
        root: Path,
        mainTemplate: Path,
        dataJson: String,
        outputFolder: Path,
        timeout: Duration,
    ): LocalPdfCompilerResult
}
