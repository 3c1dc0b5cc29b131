package vet.inpulse.app.shared.utils

import okio.Path

/**
 * openUrl reports failure through Result; openFile is suspending and reports nothing.
 */
interface ResourceOpener {
    suspend fun openFile(path: Path)
    fun openUrl(url: String): Result<Unit>
}
