/*
 * Renders the locate-device screen's close button as a composable function object and picks the
 * button's action from the navigator's stack depth. Both variants call stopLocating before
 * leaving, so the device search stops when the screen goes away, and each variant uses its own
 * icon content.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.devicePicker.viewModels.LocateDeviceViewModel
import vet.inpulse.app.shared.window.WindowController

internal class LocateDeviceScreenContent2(
    private val navigator: Navigator,
    private val viewModel: LocateDeviceViewModel,
    private val windowController: WindowController?,
) : Function2<Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        `$composer`: Composer?,
        `$changed`: Int,
    ) {
        // Only screen on the stack: closing goes back by closing the window instead of popping
        if (navigator.items.size == 1) {
            // With no window controller, this branch only stops locating and the screen stays
            // open.
            IconButton(
                onClick = {
                    viewModel.stopLocating()
                    windowController?.close()
                },
                content = ComposableSingletonsLocateDeviceScreenKt.`lambda$107294257`,
            )
        } else {
            // Any other stack size ends up here; with a size of two, for example, pop returns to
            // the remaining screen.
            IconButton(
                onClick = {
                    viewModel.stopLocating()
                    navigator.pop()
                },
                content = ComposableSingletonsLocateDeviceScreenKt.`lambda$_638393336`,
            )
        }
    }
}
