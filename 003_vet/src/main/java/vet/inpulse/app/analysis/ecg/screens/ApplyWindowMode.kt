/*
 * Chooses a window mode by platform: Android and iOS go fullscreen, desktop maximizes. A null
 * controller does nothing.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

internal suspend fun applyWindowMode(windowController: WindowController?) {
    when (NativePlatform.current) {
        KotlinPlatform.Android,
        KotlinPlatform.Ios,
            -> windowController?.fullscreen()
        is KotlinPlatform.Desktop -> windowController?.maximize()
    }
}
