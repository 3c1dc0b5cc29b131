/*
 * Resolves resource paths inside one fixed composeResources folder, either reading the file's
 * bytes or returning its URI. The nested objects hold no members and only give each resource kind
 * a name.
 */
package vet.inpulse.opengl_es_shaders.generated.resources

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@StabilityInferred(parameters = 1)
object Res {
    /**
     * Must be called from a coroutine; the path "files/a.glsl" is read from
     * composeResources/vet.inpulse.opengl_es_shaders.generated.resources/files/a.glsl.
     */
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/vet.inpulse.opengl_es_shaders.generated.resources/$path")

    /**
     * Uses the same prefix as readBytes, so one path names the same file in both, but this call
     * needs no coroutine.
     */
    fun getUri(path: String): String =
        getResourceUri("composeResources/vet.inpulse.opengl_es_shaders.generated.resources/$path")

    @StabilityInferred(parameters = 1)
    object drawable

    @StabilityInferred(parameters = 1)
    object string

    @StabilityInferred(parameters = 1)
    object array

    @StabilityInferred(parameters = 1)
    object plurals

    @StabilityInferred(parameters = 1)
    object font
}
