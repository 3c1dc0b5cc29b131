/*
 * Writes the caller's JSON into the output folder, then runs a Typst compile of the main template
 * through runCompilePdf on the configured dispatcher, which defaults to the IO pool. compile turns
 * its inputs into extra command-line arguments (the JSON location relative to root and an absolute
 * font folder) and passes them to compilePdf. compilePdf does the context switch and turns any
 * failure except cancellation into an Error result.
 */
package vet.inpulse.core.pdfBuilder.typst

import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path
import okio.buffer

import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.utils.absolute

class LocalTypstPdfCompiler(
    internal val pathToTypstCommand: String,
    override val fontsFolder: Path,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TypstPdfCompiler {

    internal val logger: LoggerInterface = coreLogModule.getLogger("LocalTypstPdfCompiler")
    internal val fileSystem: FileSystem = FileSystem.SYSTEM

    override suspend fun compile(
        root: Path,
        mainTemplate: Path,
        dataJson: String,
        outputFolder: Path,
        timeout: Duration,
    ): LocalPdfCompilerResult {
        val jsonFile = outputFolder.resolve("data.json")
        // The JSON file must exist before compilation starts, because the template reads it
        // through the input argument built below.
        fileSystem.sink(jsonFile).buffer().use { sink -> sink.writeUtf8(dataJson) }
        val relativeJsonPath = jsonFile.relativeTo(root)
        val extraArgs = listOf(
            "--input", "jsonDataFile=/${relativeJsonPath}",
            "--font-path", fontsFolder.absolute(fileSystem).toString(),
        )
        // Any failure in the JSON write or path steps above is thrown to the caller rather than
        // returned as an Error.
        return compilePdf(
            workDirectory = root,
            inputFilePath = mainTemplate,
            timeout = timeout,
            extraArgs = *extraArgs.toTypedArray(),
        )
    }

    suspend fun compilePdf(
        workDirectory: Path,
        inputFilePath: Path,
        timeout: Duration,
        vararg extraArgs: String,
    ): LocalPdfCompilerResult {
        return try {
            withContext(dispatcher) {
                runCompilePdf(
                    workDirectory = workDirectory,
                    compiler = this@LocalTypstPdfCompiler,
                    inputFilePath = inputFilePath,
                    timeout = timeout,
                    extraArgs = arrayOf(*extraArgs),
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that coroutine cancellation still propagates.
            if (e is CancellationException) throw e
            logger.e(e) { "Error compiling PDF" }
            LocalPdfCompilerResult.Error(null, e)
        }
    }

}
