package vet.inpulse.krafiks

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the render thread when the effect is disposed.
 */
private class AngleRenderThreadDisposer(
    private val renderThread: AngleRenderThread<*>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the thread lives only as long as its effect.
     */
    override fun dispose() {
        renderThread.close()
    }
}
