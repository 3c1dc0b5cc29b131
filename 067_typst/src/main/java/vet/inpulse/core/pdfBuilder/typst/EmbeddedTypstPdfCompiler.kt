package vet.inpulse.core.pdfBuilder.typst

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.time.Duration

import name.zaltedor.vitaliy.typst.TypstCompilationException
import name.zaltedor.vitaliy.typst.TypstEngine

import okio.Buffer
import okio.FileSystem
import okio.Path

import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.shared.log.coreLogModule

/**
 * PDF compiler backed by the in-process Typst engine
 */
class EmbeddedTypstPdfCompiler(
    override val fontsFolder: Path,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TypstPdfCompiler, AutoCloseable {
    private val logger = coreLogModule.getLogger("EmbeddedTypstPdfCompiler")
    private val fileSystem = FileSystem.SYSTEM

    /**
     * Built lazily on first use
     */
    private val engine: TypstEngine by lazy { buildEngine(fontsFolder) }


    override suspend fun compile(
        root: Path,
        mainTemplate: Path,
        dataJson: String,
        outputFolder: Path,
        timeout: Duration,
    ): LocalPdfCompilerResult = try {
        // Reading the lazy engine before switching dispatchers means the first call builds it,
        // font reads included, on the caller's thread.
        val engine = this.engine
        val entry = mainTemplate.toNioPath().toAbsolutePath()
        withContext(dispatcher) {
            var purgedPackages = mutableSetOf<java.nio.file.Path>()
            while (true) {
                try {
                    // The timeout is applied per attempt, so a compile that retries after purges
                    // can take longer than one timeout in total. The blocking render runs as a
                    // future whose await the timeout can cancel; the engine cannot stop a render,
                    // so a timed-out one still finishes on its thread, its result unused.
                    val pdf = withTimeoutOrNull(timeout) {
                        CompletableFuture.supplyAsync({
                            engine.template(entry)
                                .dataJson(dataJson)
                                .renderPdf()
                        }, dispatcher.asExecutor()).await()
                    }
                    if (pdf == null) {
                        logger.e { "Timed out compiling PDF after $timeout" }
                        return@withContext LocalPdfCompilerResult.Timeout
                    }
                    val buffer = Buffer().apply { write(pdf) }
                    return@withContext LocalPdfCompilerResult.Success(buffer)
                } catch (e: TypstCompilationException) {
                    val packageDir = TypstPackageCacheCleaner.corruptPackageDir(e.diagnostics)
                    // Retries only when the diagnostics name a package directory that has not been
                    // purged yet and the purge succeeds, so each package is purged at most once
                    // and the loop ends once every candidate has been tried; any other compile
                    // failure is rethrown to the outer handler.
                    if (packageDir != null && purgedPackages.add(packageDir) && TypstPackageCacheCleaner.purge(packageDir)) {
                        logger.i { "Purged corrupt Typst package cache at $packageDir; retrying compile" }
                    } else {
                        throw e
                    }
                }
            }
            // Unreachable, because the loop only exits through a return or a throw; it is there to
            // give the block a result value.
            LocalPdfCompilerResult.Timeout
        }
    } catch (e: TypstCompilationException) {
        logger.e(e) { "Error compiling PDF: ${e.diagnostics.joinToString("\n")}" }
        LocalPdfCompilerResult.Error(processOutput = null, cause = e)
    } catch (e: Exception) {
        // Cancellation must propagate rather than become an Error result, or a cancelled caller
        // would keep running as if compilation had merely failed.
        if (e is CancellationException) throw e
        logger.e(e) { "Error compiling PDF" }
        LocalPdfCompilerResult.Error(processOutput = null, cause = e)
    }

    private fun buildEngine(fontsFolder: Path): TypstEngine {
        val builder = TypstEngine.builder()
            // Packages are resolved offline only
            .packageResolver(OfflineTypstPackageResolver())
        val fontFiles = collectFontFiles(fontsFolder)
        fontFiles.forEach { fontPath ->
            val bytes = fileSystem.read(fontPath) { readByteArray() }
            builder.addFont(bytes)
        }
        logger.d { "loaded ${fontFiles.size} font file(s) from $fontsFolder" }
        return builder.build()
    }

    /**
     * Lists likely font files under [dir], recursively.
     *
     * Filters:
     *  - Regular files only
     *  - Hidden macOS metadata: any path lying under `__MACOSX/` is skipped
     *  - Hidden files: any name starting with `.` is skipped
     *  - Extensions: .ttf / .otf / .ttc (case-insensitive)
     */
    private fun collectFontFiles(dir: Path): List<Path> {
        // A missing fonts folder gives an engine with no added fonts rather than an error.
        if (!fileSystem.exists(dir)) return emptyList()
        return fileSystem.listRecursively(dir)
            .filter { fileSystem.metadataOrNull(it)?.isRegularFile == true }
            .filterNot { path ->
                path.segments.contains("__MACOSX") ||
                    path.name.startsWith(".")
            }
            .filter { path ->
                val ext = path.name.substringAfterLast('.', "").lowercase()
                ext in FONT_EXTENSIONS
            }
            .toList()
    }

    /**
     * Touching the lazy engine here builds it, fonts and all, if compile was never called.
     */
    override fun close() {
        engine.close()
    }

    private companion object {
        val FONT_EXTENSIONS = setOf("ttf", "otf", "ttc")
    }
}
