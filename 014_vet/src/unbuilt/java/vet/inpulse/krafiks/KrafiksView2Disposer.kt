/*
 * Destroys a GL app on the shared offscreen context when its Compose effect ends, leaving the
 * context alive.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.DisposableEffectResult

public class KrafiksView2Disposer(private val offscreenGl: OffscreenGl, private val app: GLESApp<*>) : DisposableEffectResult {
    override fun dispose() {
        offscreenGl.runWhenContextCurrent {
            // Apps already in the NONE state are skipped.
            if (app.state != GLESAppState.NONE) app.destroy()
        }
    }
}
