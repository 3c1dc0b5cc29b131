package vet.inpulse.krafiks.angle

import java.lang.foreign.Arena
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.FileSystemException
import java.security.MessageDigest
import kotlin.io.deleteRecursively

/**
 * Resolves ANGLE `libEGL` / `libGLESv2` via `SymbolLookup.libraryLookup`
 * and exposes the backend probing this renderer needs.
 *
 * Each bundled native's sha256 is listed in a `manifest.sha256` file per
 * platform resource folder; the entries are hashed into a single bundle hash
 * that names a directory under `~/.krafiks/angle/<platform>/<bundleHash>/`.
 * Bundles with different natives therefore never share a directory. The
 * first resolve on a host extracts the natives from the classpath into a
 * staging directory and moves it into place atomically; later resolves
 * reuse the directory once every manifest file is present and matches its
 * listed sha256.
 *
 * The library paths are absolute, so lookup does not depend on the
 * system library search path. The natives directory can be overridden with
 * [NATIVES_DIR_ENV] or [NATIVES_DIR_PROPERTY].
 */
public object AngleLoader {
    public const val NATIVES_DIR_ENV: String = "KRAFIKS_ANGLE_NATIVES"
    public const val NATIVES_DIR_PROPERTY: String = "krafiks.angle.natives"

    private val arena: Arena = Arena.global()

    internal val linker = Linker.nativeLinker()

    private enum class HostOs(
        val resourceFolder: String,
        val slug: String,
        val libExtension: String,
    ) {
        LINUX_X64("/angle/linux/x86_64", "linux-x86_64", "so"),
        LINUX_ARM64("/angle/linux/aarch64", "linux-aarch64", "so"),
        MACOS("/angle/macos/universal", "macos-universal", "dylib"),
        WINDOWS_X64("/angle/windows/x86_64", "windows-x86_64", "dll"),
    }

    private val hostOs: HostOs by lazy {
        val osName = System.getProperty("os.name")
        val osArch = System.getProperty("os.arch")
        // Windows and Linux report the 64-bit x86 architecture under different names, so both are
        // accepted.
        val isX64 = osArch == "x86_64" || osArch == "amd64"
        when {
            osName.startsWith("Linux") && isX64 -> HostOs.LINUX_X64
            osName.startsWith("Linux") && osArch == "aarch64" -> HostOs.LINUX_ARM64
            // macOS needs no architecture check because its bundle is universal.
            osName.startsWith("Mac OS X") || osName.startsWith("Darwin") -> HostOs.MACOS
            osName.startsWith("Windows") && isX64 -> HostOs.WINDOWS_X64
            else -> error("ANGLE natives are not bundled for $osName/$osArch")
        }
    }

    /**
     * Each entry pairs a bundled file name with its expected sha256, parsed
     * from the platform's `manifest.sha256` (`<sha> <name>` per line). The
     * bundle hash is the sha256 of every `<name>:<sha>` line, sorted by name.
     */
    private data class ManifestEntry(val name: String, val sha256: String)

    /**
     * Sorting by name makes the bundle hash independent of the line order in the manifest file.
     */
    private val manifest: List<ManifestEntry> by lazy {
        val resource = "${hostOs.resourceFolder}/manifest.sha256"
        val stream = AngleLoader::class.java.getResourceAsStream(resource)
            ?: error("ANGLE manifest not found in classpath at $resource")
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        text
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { line ->
                val parts = line.split(Regex("\\s+"), limit = 2)
                // A line with only one token has no file name and is rejected rather than skipped.
                check(parts.size == 2) { "malformed manifest line in $resource: \"$line\"" }
                // The hash comes first on each line; the name is everything after the first run of
                // whitespace, so names may contain spaces.
                ManifestEntry(name = parts[1], sha256 = parts[0])
            }
            .toList()
            .sortedBy { it.name }
    }

    private val bundleHash: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256")
        for (entry in manifest) {
            // The newline ends each entry so that adjacent name/hash pairs cannot run together
            // into the same bytes.
            digest.update("${entry.name}:${entry.sha256}\n".toByteArray(Charsets.UTF_8))
        }
        digest.digest().toHex()
    }

    private val cachedPath: Path by lazy {
        val home = System.getProperty("user.home")
        val platformDir = Path.of(home, ".krafiks", "angle", hostOs.slug)
        val bundleDir = platformDir.resolve(bundleHash)
        if (Files.exists(bundleDir) && matchesManifest(bundleDir)) {
            return@lazy bundleDir.toAbsolutePath()
        }
        Files.createDirectories(platformDir)
        // The staging directory sits beside the bundle directory so the later move stays on one
        // file system and can be atomic.
        val staging = Files.createTempDirectory(platformDir, ".staging")
        try {
            extract(staging)
            check(matchesManifest(staging)) {
                "extracted ANGLE natives do not match ${hostOs.resourceFolder}/manifest.sha256"
            }
            // A directory that failed the manifest check above is removed so the move has a free
            // target.
            if (Files.exists(bundleDir)) {
                bundleDir.toFile().deleteRecursively()
            }
            try {
                // If another process moved its own staging directory into place first, this move
                // fails and that directory is kept.
                Files.move(staging, bundleDir, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: FileSystemException) {
                // The bundle directory was already created; keep the existing one.
                if (!Files.exists(bundleDir)) throw e
            }
        } finally {
            // Runs on success too; after a successful move the staging path no longer exists, and
            // after a failed one the leftover copy is removed.
            staging.toFile().deleteRecursively()
        }
        // Checked again because the directory may come from a concurrent process rather than this
        // one's staging copy.
        check(matchesManifest(bundleDir)) {
            "ANGLE natives in $bundleDir do not match ${hostOs.resourceFolder}/manifest.sha256"
        }
        bundleDir.toAbsolutePath()
    }

    private fun matchesManifest(dir: Path): Boolean =
        manifest.all { entry ->
            val file = dir.resolve(entry.name)
            // Hashes are compared case-insensitively, so the manifest may list upper- or
            // lower-case hex.
            Files.isRegularFile(file) && sha256Of(file).equals(entry.sha256, ignoreCase = true)
        }

    private fun sha256Of(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().toHex()
    }

    private val nativesPath: Path by lazy {
        // The environment variable wins over the system property; blank values count as unset.
        val override = System.getenv(NATIVES_DIR_ENV)?.takeIf { it.isNotBlank() }
            ?: System.getProperty(NATIVES_DIR_PROPERTY)?.takeIf { it.isNotBlank() }
        if (override != null) {
            val path = Path.of(override)
            // Only existence is checked here; the directory contents are not verified against the
            // manifest.
            require(Files.exists(path)) {
                "ANGLE natives override directory does not exist: $path"
            }
            path.toAbsolutePath()
        } else {
            // Without an override, the cache directory is only resolved or extracted here, on
            // first use.
            cachedPath
        }
    }

    /** `libEGL` resolved from the natives directory via [SymbolLookup.libraryLookup]. */
    public val eglLib: SymbolLookup by lazy {
        SymbolLookup.libraryLookup(nativesPath.resolve("libEGL.${hostOs.libExtension}"), arena)
    }

    /** `libGLESv2` resolved from the natives directory via [SymbolLookup.libraryLookup]. */
    public val glesLib: SymbolLookup by lazy {
        SymbolLookup.libraryLookup(nativesPath.resolve("libGLESv2.${hostOs.libExtension}"), arena)
    }

    private fun extract(target: Path) {
        for (entry in manifest) {
            val resource = "${hostOs.resourceFolder}/${entry.name}"
            val dest = target.resolve(entry.name)
            val stream = AngleLoader::class.java.getResourceAsStream(resource)
                ?: error("${entry.name} not found in classpath under ${hostOs.resourceFolder}")
            stream.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
        }
    }

    /**
     * Each byte is formatted as two lower-case hex digits, so a sha256 gives 64 characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }

    /**
     * The EGL client extension string, as a set of individual extension names.
     *
     * Queried on `EGL_NO_DISPLAY`, so no display has to be opened. [eglLib] is
     * touched first so libEGL is resolved before the query.
     */
    public fun advertisedClientExtensions(): Set<String> {
        eglLib
        // 12373 = EGL_EXTENSIONS
        val s = EGL.eglGetQueryString(EGL.EGL_NO_DISPLAY, 12373) ?: ""
        // Splitting on single spaces yields empty tokens for repeated spaces; they are dropped,
        // and a null query result gives an empty set.
        return s.split(' ').filter { it.isNotEmpty() }.toHashSet()
    }

    /**
     * Backends whose required client extension is advertised by the loaded
     * libEGL. Always contains [AngleBackendType.Automatic].
     */
    public fun availableBackends(): List<AngleBackendType> =
        AngleBackendType.availableFor(advertisedClientExtensions())
}
