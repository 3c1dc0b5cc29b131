/*
 * Abstracts opening files and URLs, where openUrl reports failure through its Result instead of
 * suspending.
 */
package vet.inpulse.app.shared.utils

import okio.Path
import okio.FileSystem

interface ResourceOpener {
    suspend fun openFile(path: Path)
    fun openUrl(url: String): Result<Unit>
}

suspend fun ResourceOpener.copyToTemporaryFileIfWindowsAndOpen(
    path: Path,
    tempFolder: Path,
    fileSystem: FileSystem,
) {
    // openFile receives the path that this call returns, which may differ from the path passed in.
    val fileToOpen = copyToTemporaryFileIfWindows(path, tempFolder, fileSystem)
    this.openFile(fileToOpen)
}
