/*
 * Turns a picker launcher into a no-argument callback that opens the picker each time it runs.
 */
package vet.inpulse.app.registration.screens.veterinarians

import io.github.vinceglb.filekit.dialogs.compose.PickerResultLauncher

internal class LaunchPickerFunction(
    private val launcher: PickerResultLauncher,
) : () -> Unit {
    override operator fun invoke() {
        launcher.launch()
    }
}
