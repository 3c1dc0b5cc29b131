/*
 * Resolves resource paths under one fixed folder prefix, either reading the bytes or returning a
 * URI, and nests one empty object per resource kind.
 */
package miroza

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
    /**
     * The path is appended as given, so "img/a.png" becomes "composeResources/miroza/img/a.png",
     * the same form getUri builds.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/miroza/$path")

    fun getUri(path: String): String = getResourceUri("composeResources/miroza/$path")

    object drawable
    object string
    object array
    object plurals
    object font
}
