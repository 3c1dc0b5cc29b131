/*
 * Loads a platform-specific native library from the classpath when the companion object is first
 * initialized, then offers thin wrappers over external native functions that create, switch, save,
 * restore and destroy contexts addressed by Long handles, and that read a direct buffer's address.
 * The init block maps os.name and os.arch to a resource path, copies that resource into a new
 * temporary directory and passes it to System.load, so every wrapper depends on that block having
 * succeeded. Handles returned by createContext are passed back unchanged to makeContextCurrent and
 * destroyContext.
 */
package vet.inpulse.glkontext

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.io.path.absolutePathString
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

public class GlKontext {
    public companion object {
        init {
            val osName = System.getProperty("os.name")
            val osArch = System.getProperty("os.arch")

            // Matching is by prefix, so "Windows 11" becomes "windows"; any unlisted OS makes
            // class initialization throw.
            val os = when {
                osName.startsWith("Windows") -> "windows"
                listOf("Linux", "FreeBSD", "SunOS", "Unix").any { osName.startsWith(it) } -> "linux"
                listOf("Mac OS X", "Darwin").any { osName.startsWith(it) } -> "macos"
                else -> error("Bruv, we don't support this OS: $osName")
            }

            // Any arch string containing "64" counts as 64-bit, so "amd64" gives x86-64; "armv8"
            // is listed because it contains no "64".
            val is64Bit = osArch.contains("64") || osArch.startsWith("armv8")
            val arch = when {
                // ARM is checked before the generic 64-bit branch so that "aarch64" does not
                // become x86-64; a plain "arm" gives arm32.
                osArch.run { startsWith("arm") || startsWith("aarch64") } ->
                    if (is64Bit) {
                        "aarch64"
                    } else {
                        "arm32"
                    }

                is64Bit -> "x86-64"

                else -> "x86"
            }

            val libraryExtension = when (os) {
                "linux" -> "so"
                "macos" -> "dylib"
                "windows" -> "dll"
                else -> error("Platform is not supported")
            }
            val libraryPrefix = when (os) {
                "linux" -> "lib"
                "macos" -> "lib"
                "windows" -> ""
                else -> error("Platform is not supported")
            }
            // For example, Windows on amd64 resolves to "windows/x86-64/glkontext-native.dll".
            val libraryFileName = "${libraryPrefix}glkontext-native.$libraryExtension"
            val resourceLibraryPath = "$os/$arch"
            val libraryLoadPath = "$resourceLibraryPath/$libraryFileName"


            val libraryResource =
                GlKontext::class.java.classLoader.getResource(libraryLoadPath) ?: error(
                    "could not find shared library for current platform. resource: $libraryLoadPath"
                )

            // The hash of the bundled resource is what the extracted copy is compared against
            // below.
            val sinkHash = libraryResource.openStream()?.sha256() ?: error("Could not open url: $libraryResource")


            // Keeps the os/arch folder layout under the fresh temporary directory.
            val libraryTempFilePath = Files.createTempDirectory("glkontext")
                .resolve(resourceLibraryPath)

            val libraryTempFile = Files.createDirectories(libraryTempFilePath).resolve(libraryFileName)


            // Re-extract the library when it is missing or differs from the bundled one
            if (Files.notExists(libraryTempFile) || libraryTempFile.inputStream().sha256() != sinkHash) {
                // Overwrites the target file, and the use blocks close both streams.
                libraryTempFile.outputStream().use { output -> libraryResource.openStream().use { it.transferTo(output) } }
            }

            // A failure anywhere in this block surfaces as ExceptionInInitializerError, and later
            // uses of the class then get NoClassDefFoundError.
            System.load(libraryTempFile.absolutePathString())
        }

        @OptIn(ExperimentalStdlibApi::class)
        public fun InputStream.sha256(): String {
            // Reads until a call returns 0 or -1; the result is lowercase hex, 64 characters for a
            // SHA-256 digest.
            val buffer = ByteArray(8196)
            val digest = MessageDigest.getInstance("SHA256")
            var read: Int
            do {
                read = read(buffer)
                if (read > 0) {
                    digest.update(buffer, 0, read)
                }
            } while (read > 0)
            return digest.digest().toHexString()
        }

        public fun load(): Boolean {
            return nGlkLoad()
        }

        public fun saveContext() {
            nGlkSaveContext()
        }

        public fun restoreContext() {
            nGlkRestoreContext()
        }

        public fun destroyContext(context: Long) {
            nGlkDestroyContext(context)
        }

        public fun createContext(debug: Boolean = false): Long {
            return nGlkCreateContext(debug)
        }

        public fun makeContextCurrent(context: Long) {
            nGlkMakeContextCurrent(context)
        }

        public fun getByteBufferAddress(byteBuffer: ByteBuffer): Long {
            // Heap buffers have no native address, so they are rejected here with
            // IllegalArgumentException before reaching native code.
            require(byteBuffer.isDirect) { "ByteBuffer must be direct" }
            return nGlkGetDirectByteBufferAddress(byteBuffer)
        }
    }
}
