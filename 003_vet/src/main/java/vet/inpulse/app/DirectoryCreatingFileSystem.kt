/*
 * Wraps an Okio file system so that opening a sink first creates the target's missing parent
 * directories.
 */
package vet.inpulse.app

import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Sink

internal class DirectoryCreatingFileSystem(
    delegate: FileSystem,
) : ForwardingFileSystem(delegate) {

    override fun sink(
        file: Path,
        mustCreate: Boolean,
    ): Sink {
        // A path without a parent skips directory creation and goes straight to the delegate.
        file.parent?.let(::createDirectories)
        return super.sink(file, mustCreate)
    }
}
