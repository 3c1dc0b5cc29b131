/*
 * Passes the path through copyToTemporaryFileIfWindows, then opens whichever path that returns.
 */
package vet.inpulse.app.shared.utils

import okio.FileSystem
import okio.Path

suspend fun ResourceOpener.copyToTemporaryFileIfWindowsAndOpen(
    path: Path,
    tempFolder: Path,
    fileSystem: FileSystem,
) {
    val fileToOpen = copyToTemporaryFileIfWindows(path, tempFolder, fileSystem)
    this.openFile(fileToOpen)
}
