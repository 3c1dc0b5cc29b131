/*
 * Resolves resource paths under a fixed composeResources prefix, either by reading the bytes or by
 * building a URI. Its nested objects act as namespaces for each kind of resource.
 */
package vet.inpulse.krafiks_core.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  /**
   * The call suspends, so it must run in a coroutine. The path is appended as given, so it should
   * be relative.
   */
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/vet.inpulse.krafiks_core.generated.resources/" + path)

  @Suppress("NOTHING_TO_INLINE")
  inline fun getUri(path: String): String =
    getResourceUri("composeResources/vet.inpulse.krafiks_core.generated.resources/" + path)

  object drawable

  object string

  object array

  object plurals

  object font
}
