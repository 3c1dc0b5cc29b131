/*
 * Reads resource bytes or builds resource URIs under one fixed composeResources directory; the
 * nested objects are empty, one per resource kind.
 */
package vet.inpulse.core.staticData.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
    /**
     * Path "files/a.csv" becomes that directory plus "/files/a.csv".
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/vet.inpulse.core.staticData.resources/$path")

    fun getUri(path: String): String = getResourceUri("composeResources/vet.inpulse.core.staticData.resources/$path")

    object drawable

    object string

    object array

    object plurals

    object font
}
