/*
 * Closes the wrapped render thread when Compose disposes the owning effect.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.DisposableEffectResult

internal class RenderThreadDisposer(
    private val renderThread: WgpuRenderThread<*>
) : DisposableEffectResult {
    override fun dispose() {
        renderThread.close()
    }
}
