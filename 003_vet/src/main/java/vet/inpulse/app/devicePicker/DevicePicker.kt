/*
 * Shows the device picker inside the shared scaffold, with its own Voyager navigator whose root is
 * the picker screen.
 */
package vet.inpulse.app.devicePicker

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.devicePicker.screens.DevicePickerScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.ScreenScaffold

@Composable
fun DevicePicker(
	recordRef: RecordRef? = null,
	modifier: Modifier = Modifier
) {
	ScreenScaffold(modifier) {
		// A null recordRef is passed unchanged to the first screen.
		Navigator(screen = DevicePickerScreen(recordRef = recordRef))
	}
}
