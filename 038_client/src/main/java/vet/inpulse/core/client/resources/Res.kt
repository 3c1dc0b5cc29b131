package vet.inpulse.core.client.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * You can access resources in your common code:
 * ```
 * // Getting a file's URI
 * val uri = Res.getUri("files/file.res")
 *
 * // Reading a file's bytes
 * val bytes = Res.readBytes("files/file.res")
 * ```
 */
object Res {
    object drawable

    object string

    object array

    object plurals

    object font

    /**
     * Paths are relative to this module's resource folder, for example "files/a.bin" becomes
     * "composeResources/vet.inpulse.core.client.resources/files/a.bin".
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/vet.inpulse.core.client.resources/$path")

    fun getUri(path: String): String = getResourceUri("composeResources/vet.inpulse.core.client.resources/$path")
}
