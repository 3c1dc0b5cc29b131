/*
 * Loads WGSL shader sources from Compose resources by name.
 */
package vet.inpulse.krafiks.wgpu

import kotlinx.coroutines.runBlocking
import vet.inpulse.wgpu_renderer.generated.resources.Res

object ComposeResourceLoader : ResourceLoader {
    /**
     * Blocks the calling thread; name "x" reads "files/x.wgsl".
     */
    override fun loadResource(name: String): ByteArray = runBlocking {
        Res.readBytes("files/$name.wgsl")
    }
}
