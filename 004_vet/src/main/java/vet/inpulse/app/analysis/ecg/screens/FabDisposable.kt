/*
 * Clears the shared floating action button when the effect is disposed, by setting its content to
 * an empty lambda.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.shared.utils.FabState

class FabDisposable(
    private val fabState: FabState
) : DisposableEffectResult {
    override fun dispose() {
        fabState.setFab { }
    }
}
