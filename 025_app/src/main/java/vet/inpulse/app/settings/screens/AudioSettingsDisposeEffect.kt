/*
 * Returned from a Compose DisposableEffect so that the view model's audio test stops when the
 * effect leaves composition.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.runtime.DisposableEffectResult
import vet.inpulse.app.settings.viewModels.AudioSettingsViewModel

internal class AudioSettingsDisposeEffect(private val audioSettingsVM: AudioSettingsViewModel) : DisposableEffectResult {
    override fun dispose() {
        audioSettingsVM.stopTest()
    }
}
