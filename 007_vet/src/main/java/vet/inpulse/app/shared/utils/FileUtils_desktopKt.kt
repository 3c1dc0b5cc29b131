/*
 * On Windows, copies a file into a new temporary file under the output folder and returns that
 * copy; on other platforms returns the path unchanged.
 */
package vet.inpulse.app.shared.utils

import kotlin.io.path.createTempFile

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

fun copyToTemporaryFileIfWindows(path: Path, outputFolder: Path): Path {
    if (NativePlatform.current !is KotlinPlatform.Desktop.Win) return path

    FileSystem.SYSTEM.createDirectories(outputFolder)
    // The suffix keeps the original name and extension at the end.
    val tempFile = createTempFile(
        directory = outputFolder.toNioPath(),
        prefix = null,
        suffix = "-${path.name}",
    ).toOkioPath()
    FileSystem.SYSTEM.copy(path, tempFile)
    return tempFile
}
