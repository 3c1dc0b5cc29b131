/*
 * Builds single ECG report pages as PDFs by converting the shared page models into Typst data and
 * compiling each against its own Typst template. Template installation, temporary folders, image
 * downloads, Typst path conversion and compilation are all delegated to the TypstReportEngine
 * passed in, which by default is built from the output folder, compiler and cache repository. Each
 * public page method opens a temporary folder, runs the matching private build method and passes
 * the compiled result, together with the caller's sink, to toOutputSinkIfSuccess. Full-report
 * generation is not supported and returns an error.
 */
package vet.inpulse.core.pdfBuilder.typst.builders.ecg

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import okio.Path
import okio.Sink

import vet.inpulse.core.pdfBuilder.shared.builders.ecg.EcgReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.EcgCoverPage
import vet.inpulse.core.pdfBuilder.shared.models.ecg.EcgReportPdf
import vet.inpulse.core.pdfBuilder.shared.models.HrvPage
import vet.inpulse.core.pdfBuilder.shared.models.WaveformChartPage
import vet.inpulse.core.pdfBuilder.shared.utils.toOutputSinkIfSuccess
import vet.inpulse.core.pdfBuilder.typst.DefaultTypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.TypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstTemplateLoader
import vet.inpulse.core.pdfBuilder.typst.models.ecg.EcgCoverPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.EcgWaveformChartPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.HrvPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.ecg.converters.toTypst
import vet.inpulse.shared.log.getCoreLogModule
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.repository.CacheRepository

/**
 * The default engine can use outputRootFolder, compiler and cacheRepository because default
 * arguments may refer to earlier parameters; timeout defaults to 10 seconds and is passed to every
 * compileReport call.
 */
class TypstEcgReportPdfBuilder(
    outputRootFolder: Path,
    compiler: TypstPdfCompiler,
    cacheRepository: CacheRepository,
    private val timeout: Duration = 10.toDuration(DurationUnit.SECONDS),
    engine: TypstReportEngine = DefaultTypstReportEngine(outputRootFolder, compiler, cacheRepository),
) : EcgReportPdfBuilder, TypstReportEngine by engine {
    private val logger: LoggerInterface = getCoreLogModule().getLogger(this::class)

    /**
     * Property initializers run in declaration order, so the loader exists before the three
     * installTemplate lambdas below refer to it.
     */
    private val loader = TypstTemplateLoader()

    /**
     * Each template is installed once, while the builder is constructed, and the result is reused
     * by every later compile of that page type.
     */
    private val coverPageTypst =
        installTemplate("EcgCoverPage.typ") { loader.loadEcgCoverPageTemplate(it) }

    private val waveformChartPageTypst =
        installTemplate("EcgWaveformChartPage.typ") { loader.loadEcgWaveformChartPageTemplate(it) }

    private val hrvPageTypst =
        installTemplate("EcgHrvPage.typ") { loader.loadEcgHrvPageTemplate(it) }

    override suspend fun generateCoverPagePdf(
        data: EcgCoverPage,
        output: Sink,
    ): ReportPdfBuilderResult = executeOnTempFolder { outputFolder ->
        buildCoverPage(data, outputFolder).toOutputSinkIfSuccess(output)
    }

    override suspend fun generateFullPdf(data: EcgReportPdf, output: Path): ReportPdfBuilderResult {
        // Always returns this error, whatever the input, and never touches the output path.
        return ReportPdfBuilderResult.Error("Typst builder does not support full pdf generation")
    }

    override suspend fun generateWaveformChartPagePdf(
        data: WaveformChartPage,
        output: Sink,
    ): ReportPdfBuilderResult = executeOnTempFolder { outputFolder ->
        buildWaveformChartPage(data, outputFolder).toOutputSinkIfSuccess(output)
    }

    override suspend fun generateHrvPagePdf(
        data: HrvPage,
        output: Sink,
    ): ReportPdfBuilderResult = executeOnTempFolder { outputFolder ->
        buildHrvPage(data, outputFolder).toOutputSinkIfSuccess(output)
    }

    private suspend fun buildCoverPage(
        data: EcgCoverPage,
        outputFolder: Path,
    ): LocalPdfCompilerResult {
        logger.d { "building cover page with data: $data" }

        // The when has a single V1 branch and no else, so adding another cover page variant stops
        // this from compiling until the variant is handled here.
        val clinicLogoFile = downloadImage(
            when (data) {
                is EcgCoverPage.V1 -> data.clinicInfo.logoUrl
            },
            "clinicLogo",
            outputFolder,
        )
        // downloadImage results may be null, and a null stays null through the path conversion
        // below.
        val laudistSignatureFile = downloadImage(
            when (data) {
                is EcgCoverPage.V1 -> data.laudistInfo.signatureUrl
            },
            "vetSignature",
            outputFolder,
        )
        val telemedicineCenterLogoFile = downloadImage(
            when (data) {
                is EcgCoverPage.V1 -> data.telemedicineCenterLogoUrl
            },
            "telemedicineCenterLogo",
            outputFolder,
        )

        // Convert the downloaded images to Typst paths; missing images stay null
        val clinicLogoPath = clinicLogoFile?.let { toTypstPath(it) }
        val laudistSignaturePath = laudistSignatureFile?.let { toTypstPath(it) }
        val telemedicineCenterLogoPath = telemedicineCenterLogoFile?.let { toTypstPath(it) }

        // The image paths must keep this order, which matches the parameter order of toTypst:
        // clinic logo, signature, then telemedicine logo, after the engine's bundled logo.
        val typstData = data.toTypst(inpulseLogoRelative, clinicLogoPath, laudistSignaturePath, telemedicineCenterLogoPath)

        // The serializer must match the type of typstData, and the installed template must be the
        // cover page template, or the data and template will not fit together.
        return compileReport(typstData, EcgCoverPageTypst.serializer(), coverPageTypst, outputFolder, timeout)
    }

    private suspend fun buildWaveformChartPage(
        data: WaveformChartPage,
        outputFolder: Path,
    ): LocalPdfCompilerResult {
        // At debug level only the page without its lead samples is logged, so the sample arrays
        // stay out of debug output; the full data appears only at verbose level.
        logger.d { "building waveform chart page (data omitted): ${data.withoutData()}" }
        logger.v { "full waveform chart page data: $data" }

        val typstData = data.toTypst(inpulseLogoRelative)

        return compileReport(typstData, EcgWaveformChartPageTypst.serializer(), waveformChartPageTypst, outputFolder, timeout)
    }

    private suspend fun buildHrvPage(
        data: HrvPage,
        outputFolder: Path,
    ): LocalPdfCompilerResult {
        // Only a fixed message is logged here, so no HRV values reach the log.
        logger.d { "building HRV page" }

        val typstData = data.toTypst(inpulseLogoRelative)

        // Uses the same timeout and temporary folder handling as the other two pages.
        return compileReport(typstData, HrvPageTypst.serializer(), hrvPageTypst, outputFolder, timeout)
    }
}

/**
 * Returns a copy of the page with its lead samples cleared; both variants are handled so the
 * when stays exhaustive and keeps the page's concrete type.
 */
private fun WaveformChartPage.withoutData(): WaveformChartPage =
    when (this) {
        is WaveformChartPage.Miniholter.V1 ->
            copy(
                leadLaneData = emptyList(),
            )
        is WaveformChartPage.Parallel.V1 ->
            copy(
                leadsData = emptyList(),
            )
    }
