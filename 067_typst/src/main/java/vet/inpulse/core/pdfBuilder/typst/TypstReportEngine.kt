/*
 * Declares what a report engine must offer: template installation, temporary-folder scoping, image
 * download and compiling serializable data, plus a default path-mapping helper.
 */
package vet.inpulse.core.pdfBuilder.typst

import kotlin.time.Duration
import kotlinx.serialization.KSerializer
import okio.Path
import okio.Sink
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

interface TypstReportEngine {
    val outputRootFolder: Path
    val inpulseLogoRelative: String

    /**
     * Builds a root-anchored Typst path from the location relative to outputRootFolder, e.g. root
     * /out and /out/r1/logo.png give "/r1/logo.png".
     */
    fun toTypstPath(path: Path): String {
        return "/${path.relativeTo(outputRootFolder)}"
    }

    fun installTemplate(relativeTargetPath: String, load: (Sink) -> Unit): Path

    suspend fun executeOnTempFolder(block: suspend (tempFolder: Path) -> ReportPdfBuilderResult): ReportPdfBuilderResult

    suspend fun downloadImage(url: String?, fileName: String, outputFolder: Path): Path?

    suspend fun <T> compileReport(
        typstData: T,
        serializer: KSerializer<T>,
        templatePath: Path,
        outputFolder: Path,
        timeout: Duration
    ): LocalPdfCompilerResult
}
