/*
 * Produces NIBP report PDFs from a Typst template, handing engine work (template install, temp
 * folders, image download, Typst paths, compiling) to the delegated TypstReportEngine, which by
 * default is a DefaultTypstReportEngine built from the constructor's folder, compiler and cache.
 * The template is installed once per instance. Each generateReportPdf call then works inside a
 * temp folder: it downloads the images, converts the page to its Typst model, compiles with the
 * timeout and hands the result to toOutputSinkIfSuccess.
 */
package vet.inpulse.core.pdfBuilder.typst.builders.nibp

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import okio.Path
import okio.Sink

import vet.inpulse.core.pdfBuilder.shared.builders.nibp.NibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.nibp.NibpReportPage
import vet.inpulse.core.pdfBuilder.shared.utils.toOutputSinkIfSuccess
import vet.inpulse.core.pdfBuilder.typst.DefaultTypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.TypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstTemplateLoader
import vet.inpulse.core.pdfBuilder.typst.models.nibp.NibpReportPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.nibp.converters.toTypst
import vet.inpulse.shared.log.getCoreLogModule
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.repository.CacheRepository

/**
 * Generates NIBP reports via Typst.
 */
class TypstNibpReportPdfBuilder(
    outputRootFolder: Path,
    compiler: TypstPdfCompiler,
    cacheRepository: CacheRepository,
    private val timeout: Duration = 10.seconds,
    engine: TypstReportEngine = DefaultTypstReportEngine(
        outputRootFolder = outputRootFolder,
        compiler = compiler,
        cacheRepository = cacheRepository,
    ),
) : NibpReportPdfBuilder,
    TypstReportEngine by engine {
    private val logger: LoggerInterface = getCoreLogModule().getLogger(this::class)
    /**
     * Installed while the object is constructed, so every later compile reuses this path; the
     * lambda receives the value installTemplate passes in and loads the NIBP template from it.
     */
    private val templatePath: Path = installTemplate("NibpReportPage.typ") {
        TypstTemplateLoader().loadNibpReportPageTemplate(it)
    }

    /**
     * Runs the whole build inside executeOnTempFolder, so the downloaded images and the compiled
     * file go to that folder rather than straight to output.
     */
    override suspend fun generateReportPdf(
        data: NibpReportPage,
        output: Sink,
    ): ReportPdfBuilderResult =
        executeOnTempFolder { outputFolder ->
            buildReportPage(data, outputFolder).toOutputSinkIfSuccess(output)
        }

    private suspend fun buildReportPage(
        data: NibpReportPage,
        outputFolder: Path,
    ): LocalPdfCompilerResult {
        logger.d { "building NIBP report page" }

        // The when lists only V1 and has no else, so it compiles only while V1 is the sole case; a
        // new page version needs a branch here and in the signature lookup below.
        val clinicLogoFile = downloadImage(
            when (data) {
                is NibpReportPage.V1 -> data.clinicInfo.logoUrl
            },
            "clinicLogo",
            outputFolder,
        )
        val vetSignatureFile = downloadImage(
            when (data) {
                is NibpReportPage.V1 -> data.laudistInfo.signatureUrl
            },
            "vetSignature",
            outputFolder,
        )

        // A null download becomes a null file for toTypst, while the bundled logo always uses
        // inpulseLogoRelative; the timeout defaults to 10 seconds.
        return compileReport(
            typstData = data.toTypst(
                inpulseLogoFile = inpulseLogoRelative,
                clinicLogoFile = clinicLogoFile?.let { toTypstPath(it) },
                vetSignatureFile = vetSignatureFile?.let { toTypstPath(it) },
            ),
            serializer = NibpReportPageTypst.serializer(),
            templatePath = templatePath,
            outputFolder = outputFolder,
            timeout = timeout,
        )
    }
}
