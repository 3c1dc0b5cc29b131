/*
 * Loads the wgpu native library into the JVM at most once. It tries four sources in order: a path
 * from a system property, a path from an environment variable, the normal library search path, and
 * finally a copy extracted from the classpath into a temp file. A ReentrantLock guards the loaded
 * flag, so concurrent load calls search one at a time and later calls return early. osName and
 * osArch are fixed when the object initializes and choose the classpath folder for the platform.
 * Only a failure of the last step throws; earlier failures are printed to stderr.
 */
package vet.inpulse.krafiks.wgpu

import ffi.LibraryLoader
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object WgpuNativeLoader {

    /**
     * Reentrant, so a thread that already holds it, for example inside load, can read isLoaded
     * without blocking itself.
     */
    val mutex = ReentrantLock()

    private var _loaded = false
    val isLoaded: Boolean
        get() = mutex.withLock { _loaded }

    const val LIBRARY_NAME = "WGPU"
    const val LIBRARY_PATH_PROPERTY = "wgpu4k.native.path"
    const val LIBRARY_PATH_ENV = "WGPU4K_NATIVE_PATH"

    fun load() {
        mutex.withLock {
            // withLock is inline, so return leaves load directly, and withLock's finally still
            // releases the lock.
            @Suppress("LocalVariableName") val _loaded = this._loaded
            if (_loaded) return

            // A bad property path is only reported, and the search moves on to the environment
            // variable instead of failing.
            System.getProperty(LIBRARY_PATH_PROPERTY)?.also { libraryPath ->
                try {
                    System.load(libraryPath)
                    this._loaded = true
                    return
                } catch (e: UnsatisfiedLinkError) {
                    System.err.println(
                        "property `$LIBRARY_PATH_PROPERTY` was set to $libraryPath but failed to load. ${e.stackTraceToString()}"
                    )
                }
            }

            System.getenv(LIBRARY_PATH_ENV)?.also { libraryPath ->
                try {
                    System.load(libraryPath)
                    this._loaded = true
                    return
                } catch (e: UnsatisfiedLinkError) {
                    System.err.println(
                        "env `$LIBRARY_PATH_ENV` was set to $libraryPath but failed to load. ${e.stackTraceToString()}"
                    )
                }
            }

            // Reached only when neither override loaded. A library found on java.library.path sets
            // the flag and skips extraction.
            try {
                System.loadLibrary(LIBRARY_NAME)
                this._loaded = true
            } catch (e: UnsatisfiedLinkError) {
                val fileOnClasspath = libraryOnClasspath()
                val mappedLibName = System.mapLibraryName(LIBRARY_NAME)

                // Creates a real, empty file whose name starts with the mapped name, such as
                // libWGPU.so on Linux, so the copy below must overwrite it.
                val libFile = Files.createTempFile(mappedLibName, "").toFile()
                val extracted = extractResourceToTemp(fileOnClasspath, libFile)
                if (extracted) {
                    System.load(libFile.toPath().toAbsolutePath().toString())
                    this._loaded = true
                    return
                }
                // Only a false from extraction reaches this line. A missing resource throws its
                // own IllegalStateException inside extractResourceToTemp, and a failing
                // System.load propagates as UnsatisfiedLinkError.
                throw IllegalStateException("could not load $LIBRARY_NAME")
            }
        }
    }


    /**
     * Evaluated while the object initializes, so an unrecognized os.name makes the first use of
     * WgpuNativeLoader fail, even a read of isLoaded.
     */
    val osName = when {
        listOf("Linux", "SunOS", "Unit").any { System.getProperty("os.name").startsWith(it) } -> "linux"
        listOf("Mac OS X", "Darwin").any { System.getProperty("os.name").startsWith(it) } -> "darwin"
        listOf("Windows").any { System.getProperty("os.name").startsWith(it) } -> "win32"
        else -> error("Unrecognized or unsupported operating system.")
    }

    /**
     * Both x86_64 and amd64 become x86-64, so Linux on amd64 gives linux and x86-64; aarch64 is
     * rejected when osName is win32.
     */
    val osArch = when (val archSun = System.getProperty("os.arch")) {
        "x86_64" -> "x86-64"
        "amd64" -> "x86-64"
        "aarch64" -> {
            if (osName == "win32") error("aarch64 not supported on windows")
            "aarch64"
        }

        else -> error("Unrecognized or unsupported architecture $archSun.")
    }

    /**
     * On Linux amd64 this gives /linux-x86-64/libWGPU.so, and the leading slash makes the lookup
     * start at the classpath root rather than a package.
     */
    private fun libraryOnClasspath(): String {
        val mappedLibName = System.mapLibraryName(LIBRARY_NAME)
        return "/$osName-$osArch/$mappedLibName"
    }

    private fun extractResourceToTemp(fileOnClasspath: String, target: File): Boolean {
        println("will extract library to path ${target.absolutePath}")
        return try {
            val resourceAsStream = LibraryLoader::class.java.getResourceAsStream(fileOnClasspath)
                ?: throw java.lang.IllegalStateException("Could not find file $fileOnClasspath on the classpath")
            val path = target.toPath()
            // REPLACE_EXISTING is required because the temp file already exists. Without it
            // Files.copy throws FileAlreadyExistsException, an IOException, and this method
            // returns false.
            Files.copy(resourceAsStream, path, StandardCopyOption.REPLACE_EXISTING)
            true
        } catch (exception: IOException) {
            println("fail to extract to path ${target.absolutePath} with reason ${exception.message}")
            false
        }
    }

}
