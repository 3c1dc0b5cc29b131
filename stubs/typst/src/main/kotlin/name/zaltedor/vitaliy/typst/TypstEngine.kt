// Stand-in for the Typst binding's engine (TypstEngine and its builder), whose classes and native
// library are not served anywhere reachable. It keeps the fonts and the package resolver it is
// built with; its templates (TypstTemplate) hand the compilation to the npm package
// @myriaddreamin/typst-ts-node-compiler, run by node as a subprocess.
//
// Settings (system property, else environment variable):
//  - typst.node.modules / TYPST_NODE_MODULES: the node_modules folder holding the npm package
//    (`npm ci` in stubs/typst); when unset, node's own lookup (NODE_PATH) is used.
//  - typst.node / TYPST_NODE: the node command, "node" by default.
package name.zaltedor.vitaliy.typst

import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

class TypstEngine private constructor(
    private val packageResolver: TypstPackageResolver?,
    fonts: List<ByteArray>,
) : AutoCloseable {

    internal val fonts: MutableList<ByteArray> = fonts.toMutableList()

    @Volatile
    private var closed = false

    internal val nodeCommand: String = setting("typst.node", "TYPST_NODE") ?: "node"
    internal val nodeModules: String = setting("typst.node.modules", "TYPST_NODE_MODULES") ?: ""

    /** The compile script, copied once from the classpath to a temporary file node can run. */
    internal val script: Path by lazy {
        val file = Files.createTempFile("typst-compile", ".js")
        file.toFile().deleteOnExit()
        TypstEngine::class.java.getResourceAsStream("/typst-stub/compile.js")!!.use { input ->
            Files.copy(input, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
        file
    }

    /** A document whose main file is [mainFile]; the folder holding it is the project root. */
    fun template(mainFile: Path): TypstTemplate {
        if (closed) throw TypstEngineException("Typst engine is closed")
        return TypstTemplate(this, mainFile.toAbsolutePath().normalize(), null)
    }

    override fun close() {
        closed = true
        fonts.clear()
    }

    internal fun checkOpen() {
        if (closed) throw TypstEngineException("Typst engine is closed")
    }

    /**
     * Puts every package that the Typst files under [root] import (`@namespace/name:version`) into
     * [packagesDir] (`<namespace>/<name>/<version>/`), where node's Typst looks packages up, asking
     * the package resolver for the archive of each one not there yet; then the same for the
     * packages those import.
     */
    internal fun installImportedPackages(root: Path, packagesDir: Path) {
        val pending = ArrayDeque(typstFiles(root))
        while (pending.isNotEmpty()) {
            val text = Files.readString(pending.removeFirst())
            for (match in PACKAGE_SPEC.findAll(text)) {
                val (namespace, name, version) = match.destructured
                val dir = packagesDir.resolve(namespace).resolve(name).resolve(version)
                if (Files.exists(dir.resolve("typst.toml"))) continue
                val resolver = packageResolver ?: throw TypstPackageNotFoundException(namespace, name, version)
                val archive = try {
                    resolver.resolve(namespace, name, version)
                } catch (e: java.io.IOException) {
                    throw TypstEngineException("Could not resolve package @$namespace/$name:$version", e)
                }
                unpack(archive, dir)
                pending.addAll(typstFiles(dir))
            }
        }
    }

    private fun typstFiles(dir: Path): List<Path> = Files.walk(dir).use { paths ->
        paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".typ") }.toList()
    }

    private fun unpack(archive: ByteArray, dir: Path) {
        TarArchiveInputStream(GZIPInputStream(archive.inputStream())).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                val target = dir.resolve(entry.name).normalize()
                if (!target.startsWith(dir)) continue
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.copy(tar, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    class Builder internal constructor() {
        private var packageResolver: TypstPackageResolver? = null
        private val fonts = mutableListOf<ByteArray>()

        fun packageResolver(resolver: TypstPackageResolver): Builder = apply { packageResolver = resolver }

        /** A font file's bytes (TrueType, OpenType or a collection). */
        fun addFont(bytes: ByteArray): Builder = apply { fonts.add(bytes) }

        fun build(): TypstEngine = TypstEngine(packageResolver, fonts)
    }

    companion object {
        private val PACKAGE_SPEC = Regex("""@([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+):(\d+\.\d+\.\d+)""")

        @JvmStatic
        fun builder(): Builder = Builder()

        private fun setting(property: String, env: String): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() }
                ?: System.getenv(env)?.takeIf { it.isNotBlank() }
    }
}
