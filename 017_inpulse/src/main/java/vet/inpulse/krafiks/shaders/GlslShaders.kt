/*
 * Turns a shader name into its GLSL source text by reading a bundled resource file.
 */
package vet.inpulse.krafiks.shaders

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.runBlocking
import vet.inpulse.opengl_es_shaders.generated.resources.Res

@StabilityInferred(parameters = 1)
object GlslShaders {

    /**
     * runBlocking stalls the calling thread until the suspend read ends; name "blur" reads
     * files/blur.glsl, decoded as UTF-8.
     */
    fun load(name: String): String = runBlocking {
        Res.readBytes("files/$name.glsl").decodeToString()
    }
}
