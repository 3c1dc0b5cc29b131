/*
 * Produces anesthetic report PDFs by filling a Typst template with the report data and compiling
 * it. Template installation, temp folders, image downloads, path conversion and compilation are
 * all delegated to the injected TypstReportEngine, which defaults to DefaultTypstReportEngine. The
 * page template and its chart and legend sub-templates are installed once when the builder is
 * constructed. Each generateReportPdf call then works inside a temp folder, where it downloads the
 * clinic logo and vet signature, converts the data to its Typst model, compiles it under a timeout
 * and passes the result on to the caller's sink.
 */
package vet.inpulse.core.pdfBuilder.typst.builders.anesthetic

import kotlin.NoWhenBranchMatchedException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import okio.Path
import okio.Sink

import vet.inpulse.core.pdfBuilder.shared.builders.anesthetic.AnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.shared.utils.toOutputSinkIfSuccess
import vet.inpulse.core.pdfBuilder.typst.DefaultTypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstPdfCompiler
import vet.inpulse.core.pdfBuilder.typst.TypstReportEngine
import vet.inpulse.core.pdfBuilder.typst.TypstTemplateLoader
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.AnestheticReportPageTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters.toTypst
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.getCoreLogModule
import vet.inpulse.shared.repository.CacheRepository

/**
 * The engine parameter is both the delegate for TypstReportEngine and the source of every engine
 * call below; the compile timeout defaults to 30 seconds.
 */
class TypstAnestheticReportPdfBuilder(
    outputRootFolder: Path,
    compiler: TypstPdfCompiler,
    cacheRepository: CacheRepository,
    private val timeout: Duration = 30.toDuration(DurationUnit.SECONDS),
    engine: TypstReportEngine =
        DefaultTypstReportEngine(
            outputRootFolder = outputRootFolder,
            compiler = compiler,
            cacheRepository = cacheRepository
        )
) : AnestheticReportPdfBuilder, TypstReportEngine by engine {
    private val logger: LoggerInterface = getCoreLogModule().getLogger(this::class)
    private val templateLoader = TypstTemplateLoader()
    /**
     * Properties initialize in declaration order, so templateLoader must stay above this line; the
     * value returned for the main page is kept and handed to compileReport.
     */
    private val templatePath = installTemplate(
        "AnestheticReportPage.typ",
        templateLoader::loadAnestheticReportPageTemplate
    )

    /**
     * The sub-templates are installed under the anesthetic/ relative paths, presumably for the
     * page template to reference; their return values are not kept.
     */
    init {
        installTemplate(
            "anesthetic/charts/ResumeChart.typ",
            templateLoader::loadAnestheticResumeChartTemplate
        )
        installTemplate(
            "anesthetic/charts/DrugChart.typ",
            templateLoader::loadAnestheticDrugChartTemplate
        )
        installTemplate(
            "anesthetic/charts/ExtraChart.typ",
            templateLoader::loadAnestheticExtraChartTemplate
        )
        installTemplate(
            "anesthetic/ChartLegend.typ",
            templateLoader::loadAnestheticChartLegendTemplate
        )
    }

    override suspend fun generateReportPdf(
        data: AnestheticReportPage,
        output: Sink
    ): ReportPdfBuilderResult = executeOnTempFolder { outputFolder ->
        val result = buildReportPage(data, outputFolder)
        result.toOutputSinkIfSuccess(output)
    }

    private suspend fun buildReportPage(
        data: AnestheticReportPage,
        outputFolder: Path
    ): LocalPdfCompilerResult {
        logger.d { "building anesthetic report page" }
        // Only the V1 variant is handled, and any other subtype throws
        // NoWhenBranchMatchedException before anything is downloaded.
        val clinicInfo =
            if (data is AnestheticReportPage.V1) {
                data.clinicInfo
            } else throw NoWhenBranchMatchedException()
        // downloadImage can yield null, and the ?.let calls below then pass null through to
        // toTypst.
        val clinicLogoFile = downloadImage(clinicInfo.logoUrl, "clinicLogo", outputFolder)
        val laudistInfo =
            if (data is AnestheticReportPage.V1) {
                data.laudistInfo
            } else throw NoWhenBranchMatchedException()
        val vetSignatureFile = downloadImage(laudistInfo.signatureUrl, "vetSignature", outputFolder)
        // The bundled logo path is used as is, while the downloaded files go through toTypstPath
        // first.
        val inpulseLogo = inpulseLogoRelative
        val typstData = data.toTypst(
            inpulseLogoFile = inpulseLogo,
            clinicLogoFile = clinicLogoFile?.let { toTypstPath(it) },
            vetSignatureFile = vetSignatureFile?.let { toTypstPath(it) }
        )
        return compileReport(
            typstData,
            AnestheticReportPageTypst.serializer(),
            templatePath,
            outputFolder,
            timeout
        )
    }
}
