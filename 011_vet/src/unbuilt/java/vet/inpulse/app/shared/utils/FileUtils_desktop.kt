/*
 * On Windows, copies the file into a new temp file under tempFolder and returns that copy; on
 * other platforms, returns the original path.
 */
package vet.inpulse.app.shared.utils

import kotlin.io.path.createTempFile
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

fun copyToTemporaryFileIfWindows(path: Path, tempFolder: Path, fileSystem: FileSystem): Path {
    return if (NativePlatform.current is KotlinPlatform.Desktop.Win) {
        fileSystem.createDirectories(tempFolder)
        // The suffix keeps the original file name at the end of the temp file's name.
        val tempFile = createTempFile(tempFolder.toNioPath(), suffix = "-${path.name}").toOkioPath()
        fileSystem.copy(path, tempFile)
        return tempFile
    } else {
        return path
    }
}
