package vet.inpulse.app.shared.utils

import kotlin.io.path.createTempFile
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * On Windows, copies [path] into a new temporary file inside [tempFolder] and returns that copy;
 * on other platforms returns [path] unchanged.
 */
fun copyToTemporaryFileIfWindows(
    path: Path,
    tempFolder: Path,
    fileSystem: FileSystem,
): Path {
    val nativePlatform = NativePlatform.current

    return when (nativePlatform) {
        is KotlinPlatform.Desktop.Win -> {
            // createTempFile fails if the directory is missing, so it is created first.
            fileSystem.createDirectories(tempFolder)

            // The copy keeps the original file name as its suffix, so the extension is preserved;
            // createTempFile adds a unique part in front so repeated copies don't collide.
            val javaPath = createTempFile(
                directory = tempFolder.toNioPath(),
                prefix = null,
                suffix = "-${path.name}",
            )
            val okioPath = javaPath.toOkioPath()

            fileSystem.copy(source = path, target = okioPath)

            okioPath
        }
        else -> path
    }
}
