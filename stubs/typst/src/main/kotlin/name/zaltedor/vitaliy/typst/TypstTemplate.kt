// Stand-in for the Typst binding's template (see TypstEngine.kt): one document of a TypstEngine,
// with its data, rendered to PDF by the npm package @myriaddreamin/typst-ts-node-compiler through
// node (script typst-stub/compile.js).
package name.zaltedor.vitaliy.typst

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TypstTemplate internal constructor(
    private val engine: TypstEngine,
    private val mainFile: Path,
    private val dataJson: String?,
) {

    /** The report data, which the document reads as the file `/data.json` of its root. */
    fun dataJson(json: String): TypstTemplate = TypstTemplate(engine, mainFile, json)

    /**
     * Compiles the document to PDF.
     *
     * @throws TypstCompilationException when Typst reports errors (with its diagnostics)
     * @throws TypstEngineException when node or the npm package can't be run
     */
    fun renderPdf(): ByteArray {
        engine.checkOpen()
        val root = mainFile.parent
        val packagesDir = Path.of(System.getProperty("java.io.tmpdir"), "typst", "packages")
        engine.installImportedPackages(root, packagesDir)

        val request = buildJsonObject {
            put("root", root.toString())
            put("main", mainFile.toString())
            put("data", dataJson)
            put("fonts", JsonArray(engine.fonts.map { JsonPrimitive(Base64.getEncoder().encodeToString(it)) }))
        }.toString()

        val process = try {
            ProcessBuilder(engine.nodeCommand, engine.script.toString(), engine.nodeModules)
                .directory(root.toFile())
                .also { it.environment()["XDG_DATA_HOME"] = System.getProperty("java.io.tmpdir") }
                .start()
        } catch (e: java.io.IOException) {
            throw TypstEngineException("Could not start node (${engine.nodeCommand})", e)
        }
        // Written from its own thread, so a full stdout pipe can't block the request being sent.
        val writer = thread(name = "typst-node-stdin") {
            runCatching { process.outputStream.use { it.write(request.toByteArray()) } }
        }
        var stderr = ""
        val errorReader = thread(name = "typst-node-stderr") {
            stderr = process.errorStream.readBytes().decodeToString()
        }
        val output = process.inputStream.readBytes()
        val exit = process.waitFor()
        writer.join()
        errorReader.join()
        if (exit == 3) {
            val diagnostics = parseDiagnostics(output.decodeToString())
            throw TypstCompilationException(
                "Typst compilation failed: " + diagnostics.joinToString("; ") { it.message() },
                diagnostics,
            )
        }
        if (exit != 0) {
            throw TypstEngineException("Typst compilation failed to run (exit $exit): ${stderr.trim()}")
        }
        return output
    }

    private fun parseDiagnostics(json: String): List<TypstDiagnostic> =
        Json.parseToJsonElement(json).let { it as JsonArray }.map { element ->
            val d = element.jsonObject
            TypstDiagnostic(
                TypstDiagnostic.Severity.valueOf(d.getValue("severity").jsonPrimitive.content),
                d.getValue("message").jsonPrimitive.content,
                d["path"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                d.getValue("line").jsonPrimitive.int,
                d.getValue("column").jsonPrimitive.int,
                null,
            )
        }
}
