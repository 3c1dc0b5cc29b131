/*
 * Zero-argument function object that calls launch on its held picker launcher each time.
 */
package vet.inpulse.app.registration.screens.establishments

import io.github.vinceglb.filekit.dialogs.compose.PickerResultLauncher

internal class LaunchPickerAction(private val launcher: PickerResultLauncher) : () -> Unit {
	override fun invoke() = launcher.launch()
}
