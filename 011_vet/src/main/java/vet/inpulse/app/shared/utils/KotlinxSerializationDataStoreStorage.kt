/*
 * Supplies a path by making each produced path absolute against the given file system.
 */
package vet.inpulse.app.shared.utils

import okio.FileSystem
import okio.Path

class KotlinxSerializationDataStoreStorage(
    private val producePath: () -> Path,
    private val fileSystem: FileSystem,
) : () -> Path {
    override fun invoke(): Path = producePath().absolute(fileSystem)
}
