package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * A null controller makes this a no-op on every platform; Android and iOS go fullscreen, Desktop
 * maximizes instead.
 */
internal fun applyWindowMode(windowController: WindowController?) {
    when (NativePlatform.current) {
        KotlinPlatform.Android -> {
            // On Android, we go full screen
            windowController?.fullscreen()
        }

        KotlinPlatform.Ios -> {
            // On iOS, we go full screen
            windowController?.fullscreen()
        }

        is KotlinPlatform.Desktop -> {
            // On Desktop, we maximize the window
            windowController?.maximize()
        }
    }

}
