/*
 * Prints a log line when a DisposableEffect that returns this result is disposed.
 */
package test

import androidx.compose.runtime.DisposableEffectResult

class SecondScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        println("SecondScreen: DisposableEffect disposed")
    }
}
