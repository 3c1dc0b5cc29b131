package vet.inpulse.core.pdfBuilder.typst

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import name.zaltedor.vitaliy.typst.TypstDiagnostic
import vet.inpulse.shared.log.coreLogModule

/**
 * The Typst package cache is a directory shared for the whole process:
 *
 * ```
 * ${java.io.tmpdir}/typst/packages/
 * ```
 *
 * This object finds a corrupt package directory from the diagnostics of a failed render and purges
 * it from that shared cache.
 */
object TypstPackageCacheCleaner {

    private val logger = coreLogModule.getLogger("TypstPackageCacheCleaner")

    /** The on-disk root of the Typst package cache. Protected from purging. */
    val cacheRoot = Path.of(System.getProperty("java.io.tmpdir"), "typst", "packages")

    /** Matches the absolute `typst.toml` path that Typst reports ("searched at <path>/typst.toml"). */
    private val SEARCHED_AT_REGEX = """searched at (.+?[/\\]typst\.toml)""".toRegex()

    /**
     * Extracts the corrupt package directory from the Typst diagnostics produced by a failed render.
     *
     * Looks for a `searched at <path>/typst.toml` marker and returns the **package directory** (the
     * parent of `typst.toml`) — but only if it resolves to something *inside* [cacheRoot], so an
     * unrelated path in an arbitrary report can't trigger a cache delete.
     */
    fun corruptPackageDir(diagnostics: List<TypstDiagnostic>): Path? {
        // Normalized once so the prefix check below compares like with like; "a/../b" forms can't
        // escape the root.
        val root = cacheRoot.normalize()
        for (diagnostic in diagnostics) {
            val message = diagnostic.message() ?: continue
            // Diagnostics without a message or without the marker are skipped; the first match
            // inside the cache wins.
            val tomlPath = SEARCHED_AT_REGEX.find(message)?.groupValues?.get(1) ?: continue
            // Unparseable paths are skipped rather than aborting the scan.
            val packageDir = runCatching { Path.of(tomlPath).normalize().parent }.getOrNull() ?: continue
            // Path.startsWith compares whole name elements, so "packages2" doesn't match a
            // "packages" root.
            if (packageDir.startsWith(root)) return packageDir
        }
        return null
    }

    /**
     * Deletes [dir] (a single corrupt package entry) from the cache. Guarded so it only ever deletes
     * **below** [cacheRoot]; returns true if anything was purged.
     *
     * Deletion is best-effort: failures to delete individual files are ignored.
     */
    fun purge(dir: Path): Boolean {
        val normalized = dir.normalize()
        // Repeats the containment check so callers passing any path can't delete outside the
        // cache.
        if (!normalized.startsWith(cacheRoot.normalize())) {
            logger.w { "Refusing to purge path outside the Typst package cache: $normalized" }
            return false
        }
        if (!Files.exists(normalized)) return false

        logger.w { "Purging corrupt Typst package cache directory: $normalized" }
        // Reverse order visits children before their parents, so each directory is empty when
        // deleted; walk must be closed, hence use.
        Files.walk(normalized).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { path ->
                runCatching { Files.deleteIfExists(path) }
            }
        }
        // Returns true once deletion is attempted, even if some files remained.
        return true
    }
}
