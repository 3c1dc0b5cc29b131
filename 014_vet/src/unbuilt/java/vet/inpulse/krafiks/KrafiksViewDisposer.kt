/*
 * Destroys the app on a thread-bound offscreen context, then destroys that context too, since this
 * disposer owns it.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.DisposableEffectResult

public class KrafiksViewDisposer(private val offscreenGl: ThreadOffscreenGl, private val app: GLESApp<*>) : DisposableEffectResult {
    override fun dispose() {
        offscreenGl.runWhenContextCurrent {
            if (app.state != GLESAppState.NONE) app.destroy()
        }
        // Comes after the app's teardown has been handed to the context.
        offscreenGl.destroy()
    }
}
