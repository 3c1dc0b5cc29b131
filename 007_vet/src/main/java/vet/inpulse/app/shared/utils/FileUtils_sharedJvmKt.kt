/*
 * Creates an empty temporary directory under dir, or the system default when dir is null; with
 * autoRemove it is deleted, contents included, when the JVM exits.
 */
package vet.inpulse.app.shared.utils

import kotlin.io.path.createTempDirectory

import okio.Path
import okio.Path.Companion.toOkioPath

fun createTemporaryEmptyFolder(dir: Path?, autoRemove: Boolean): Path {
    val folder = createTempDirectory(directory = dir?.toNioPath()).toFile()
    if (autoRemove) {
        folder.deleteOnExit()
        // Also remove the folder with its contents on shutdown
        Runtime.getRuntime().addShutdownHook(Thread { folder.deleteRecursively() })
    }
    return folder.toOkioPath()
}
