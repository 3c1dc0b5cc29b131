package vet.inpulse.app.shared.utils

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

fun Path.absolute(fileSystem: FileSystem): Path {
    return if (this.isAbsolute) {
        this
    } else {
        // Only the system file system has a working directory; other file systems resolve relative
        // paths against "/".
        if (fileSystem == FileSystem.SYSTEM) {
            // Canonicalizing the empty path yields the current working directory
            fileSystem.canonicalize("".toPath()).resolve(this)
        } else {
            "/".toPath().resolve(this)
        }
    }
}
