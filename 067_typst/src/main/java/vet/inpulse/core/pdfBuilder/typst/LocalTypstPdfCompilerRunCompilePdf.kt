package vet.inpulse.core.pdfBuilder.typst

import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okio.Buffer
import okio.Path
import vet.inpulse.core.pdfBuilder.shared.models.LocalPdfCompilerResult
import vet.inpulse.shared.utils.absolute

/**
 * Runs the Typst CLI with the PDF written to stdout; stderr and stdout are drained concurrently so
 * a full pipe can't block the process before it exits.
 */
internal suspend fun CoroutineScope.runCompilePdf(
    compiler: LocalTypstPdfCompiler,
    workDirectory: Path,
    inputFilePath: Path,
    timeout: Duration,
    extraArgs: Array<String>
) : LocalPdfCompilerResult {
    val workDirectoryAbsolutePath = workDirectory.absolute(compiler.fileSystem)
    val inputAbsolutePath = inputFilePath.absolute(compiler.fileSystem)
    // Argument order matters: input path must come after all options and "-" last, so Typst writes
    // the PDF to stdout instead of a file.
    val processCommands: List<String> = buildList {
        add(compiler.pathToTypstCommand) //typst command
        add("compile") // command
        add("--root") // root option
        add(workDirectoryAbsolutePath.toString()) // root argument
        addAll(extraArgs) // additional args
        add(inputAbsolutePath.toString()) // input file argument path
        add("-") // output argument to stdout
    }

    val builder = ProcessBuilder(processCommands)
    compiler.logger.d { "Compiling PDF with command: ${builder.command().joinToString(" ")}" }

    // The working directory matches --root, so relative paths inside templates resolve against the
    // same folder.
    val process = builder
        .directory(workDirectoryAbsolutePath.toFile())
        .start()

    //error stream is read for diagnostics
    val stderrDef = async { process.readStderr() }

    //outputs the pdf to the stdout
    val stdoutDef = async { process.readStdout() }


    //check if the process didn't timeout
    if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
        // The process is destroyed first, because stderr closes only once the process ends.
        process.destroy()
        val stderr = stderrDef.await()
        compiler.logger.e { "Error compiling PDF due to timeout.\n$stderr" }
        return LocalPdfCompilerResult.Timeout
    }

    //if process has an error exit code return it as an error
    val processOutput = process.exitValue()
    // A nonzero exit returns Error carrying the exit code; stdout is discarded even if partially
    // written.
    if (processOutput != 0) {
        val stderr = stderrDef.await()
        compiler.logger.e { "Error compiling PDF due to timeout.\n$stderr" }
        return LocalPdfCompilerResult.Error(processOutput, RuntimeException("Error compiling PDF, exit code $processOutput"))
    }

    //successful pdf generated
    val output = Buffer()
    // Awaited only after a zero exit, so the buffer holds the complete PDF bytes.
    val stdout = stdoutDef.await()
    output.write(stdout)
    return LocalPdfCompilerResult.Success(output)
}
