package vet.inpulse.core.pdfBuilder.typst

import name.zaltedor.vitaliy.typst.TypstPackageNotFoundException
import name.zaltedor.vitaliy.typst.TypstPackageResolver
import vet.inpulse.shared.log.coreLogModule

/**
 * A [TypstPackageResolver] that serves Typst packages from classpath resources under [resourceRoot]
 * (as `<namespace>/<name>-<version>.tar.gz`), falling back to [fallback] (by default
 * [HttpTypstPackageResolver]) if a package isn't bundled.
 *
 * Without a fallback, a package that isn't bundled throws [TypstPackageNotFoundException].
 */
class OfflineTypstPackageResolver(
    private val resourceRoot: String = "typst-packages",
    private val classLoader: ClassLoader = OfflineTypstPackageResolver::class.java.classLoader,
    private val fallback: TypstPackageResolver? = HttpTypstPackageResolver()
) : TypstPackageResolver {

    private val logger = coreLogModule.getLogger("OfflineTypstPackageResolver")

    /**
     * Looks up e.g. "typst-packages/preview/foo-1.2.0.tar.gz" for namespace "preview", name "foo",
     * version "1.2.0".
     */
    override fun resolve(namespace: String, name: String, version: String): ByteArray {
        val resourcePath = "$resourceRoot/$namespace/$name-$version.tar.gz"
        return classLoader.getResourceAsStream(resourcePath)?.use { it.readBytes() }
            ?: run {
                // With no fallback, an unbundled package fails immediately instead of reaching the
                // network.
                if (fallback == null) {
                    throw TypstPackageNotFoundException(namespace, name, version)
                }
                // Logged as a warning because resolving through the fallback means the bundled set
                // lacks this package.
                logger.w { "Package $namespace/$name:$version not bundled at $resourcePath; resolving via fallback" }
                fallback.resolve(namespace, name, version)
            }
    }
}
