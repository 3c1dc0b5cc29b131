/*
 * Prepares a working folder for Typst reports and compiles them into PDFs. Construction creates
 * the output and fonts folders, extracts the bundled fonts, copies the logo and installs the
 * common report base template, so these exist before any report is compiled. Callers install their
 * own templates under the output root and may work in a throwaway subfolder. They can fetch images
 * through the cache repository, and compileReport then turns their data into JSON and hands it
 * with the template to the compiler.
 */
package vet.inpulse.core.pdfBuilder.typst

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Duration
import kotlin.uuid.Uuid
import okio.FileSystem
import okio.Path
import okio.Sink
import okio.buffer
import okio.sink
import okio.source
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult
import vet.inpulse.core.pdfBuilder.typst.utils.downloadImageFromUrlIfNecessaryAndGetReference
import vet.inpulse.shared.desktop.unzip
import vet.inpulse.shared.repository.CacheRepository

internal class DefaultTypstReportEngine(
    override val outputRootFolder: Path,
    compiler: TypstPdfCompiler,
    private val cacheRepository: CacheRepository,
) : TypstReportEngine {

    private val fileSystem = FileSystem.SYSTEM

    private val compiler: TypstPdfCompiler = compiler

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        // Fields still holding their default values are written too, so the template receives
        // every field.
        encodeDefaults = true
    }

    private val inpulseLogoFile = outputRootFolder.resolve("inpulse-logo.svg")
    override val inpulseLogoRelative = toTypstPath(inpulseLogoFile)

    init {
        fileSystem.createDirectories(outputRootFolder)

        val fontsFolder = compiler.fontsFolder
        fileSystem.createDirectories(fontsFolder)

        // The zip is first copied to disk because unzip works on a File; the copy is deleted once
        // extracted.
        val fontsZip = outputRootFolder.resolve("fonts.zip").toFile()
        // A missing resource makes the !! throw, so construction fails instead of leaving the
        // engine without fonts.
        javaClass.getResourceAsStream("/fonts.zip")!!.use { input ->
            fontsZip.sink().buffer().use { output ->
                output.writeAll(input.source().buffer())
            }
        }

        fontsZip.unzip(fontsFolder.toFile())
        fontsZip.delete()

        javaClass.getResourceAsStream("/images/inpulse-logo.svg")!!.use { input ->
            fileSystem.sink(inpulseLogoFile).buffer().use { output ->
                output.writeAll(input.source().buffer())
            }
        }

        installTemplate("common/ReportBase.typ") { TypstTemplateLoader().loadCommonReportBase(it) }
    }

    override fun installTemplate(relativeTargetPath: String, load: (Sink) -> Unit): Path {
        val outputTypstFile = outputRootFolder.resolve(relativeTargetPath)

        val target = outputTypstFile.parent
        if(target != null)
            fileSystem.createDirectories(target)

        // The sink is passed to load unclosed, so load must close or flush it itself.
        load(fileSystem.sink(outputTypstFile))

        return outputTypstFile
    }

    /**
     * Executes a ReportBuilderBlock inside a temporary folder that is automatically deleted after the block execution.
     * */
    override suspend fun executeOnTempFolder(block: ReportBuilderBlock): ReportPdfBuilderResult {
        // A random UUID name keeps folders from overlapping calls apart.
        val folder = outputRootFolder.resolve(Uuid.random().toString())
        fileSystem.createDirectories(folder)
        // The folder is deleted both after success and on any throwable, which is then rethrown
        // unchanged.
        val result = try {
            block(folder)
        } catch (e: Throwable) {
            fileSystem.deleteRecursively(folder)
            throw e
        }
        fileSystem.deleteRecursively(folder)
        return result
    }

    override suspend fun downloadImage(
        url: String?,
        fileName: String,
        outputFolder: Path
    ): Path? {
        return downloadImageFromUrlIfNecessaryAndGetReference(cacheRepository, url, fileName, outputFolder, fileSystem)
    }

    override suspend fun <T> compileReport(
        typstData: T,
        serializer: KSerializer<T>,
        templatePath: Path,
        outputFolder: Path,
        timeout: Duration
    ): LocalPdfCompilerResult {
        val jsonData = json.encodeToString(serializer, typstData)
        return compiler.compile(
            outputRootFolder,
            templatePath,
            jsonData,
            outputFolder,
            timeout
        )
    }


}
