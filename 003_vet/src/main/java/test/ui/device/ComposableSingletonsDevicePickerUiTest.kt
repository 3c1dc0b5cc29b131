/*
 * Composable with a Koin receiver that renders the device picker for UI tests.
 */
package test.ui.device

import androidx.compose.runtime.Composable
import org.koin.core.Koin
import vet.inpulse.app.devicePicker.DevicePicker

object ComposableSingletonsDevicePickerUiTest {
    internal val devicePickerUiTest: @Composable Koin.() -> Unit = {
        DevicePicker()
    }
}
