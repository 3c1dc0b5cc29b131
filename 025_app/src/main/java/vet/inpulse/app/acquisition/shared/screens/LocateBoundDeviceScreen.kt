/*
 * Shows a screen that waits for the device saved as bound in app preferences, then asks a view
 * model to locate it once Bluetooth is ready and the injected validator accepts the device type.
 * The bound device is collected from preferences as state that starts at null, and its display
 * name and validity are derived from it. A launched effect starts locating when all three
 * conditions hold. The top bar's close button stops locating before closing the window, while the
 * body shows either a loading view or an invalid-device message.
 */
package vet.inpulse.app.acquisition.shared.screens

import zalnenex.app.generated.resources.cancel
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_is_invalid_for_this_action
import zalnenex.app.generated.resources.locating_configured_device
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import kotlin.uuid.Uuid
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.app.devicePicker.screens.DeviceValidator
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.EnsureBluetoothReady
import vet.inpulse.miroza.core.device.friendlyName

class LocateBoundDeviceScreen(
    private val receiverId: Uuid,
    private val deviceValidator: DeviceValidator
) : Screen {
    /**
     * Putting the receiver id in the key makes screens for different receivers distinct to the
     * navigator.
     */
    override val key = "LocateBoundDeviceScreen:$receiverId"

    @Composable
    override fun Content() {
        val vm = rememberScreenModel { LocateBoundDeviceViewModel(receiverId) }
        val preferences = koinInject<AppPreferences>()
        val windowController = LocalWindowController.currentOrThrow
        val boundDevice by preferences.boundDevice.collectAsState(null)
        val unknownDeviceName = stringResource(Res.string.unknown_text)
        // The name falls back from the device's own friendly name to its type's friendly name,
        // then to the unknown-text string; a device with no name but a known type shows the type's
        // name.
        val deviceName by remember { derivedStateOf { boundDevice?.friendlyName ?: boundDevice?.deviceType?.friendlyName() ?: unknownDeviceName } }
        // A null device, including before preferences first emit, counts as invalid, so the
        // invalid message shows until a device arrives.
        val deviceIsValid by remember(boundDevice) {
            derivedStateOf {
                boundDevice?.let {
                    deviceValidator.deviceTypeIsValid(it.deviceType)
                } ?: false
            }
        }
        // Starts false, so nothing is located until the Bluetooth check reports readiness through
        // its callback.
        var bluetoothIsReady by remember { mutableStateOf(false) }
        EnsureBluetoothReady(boundDevice) { bluetoothIsReady = it }
        // The effect restarts whenever readiness, the device or validity changes, so a newly bound
        // device triggers another startLocating call with its own MAC address.
        LaunchedEffect(bluetoothIsReady, boundDevice, deviceIsValid) {
            if (bluetoothIsReady && boundDevice != null && deviceIsValid) {
                // The let reads the delegated state again because a delegated property cannot be
                // smart-cast after the null check.
                boundDevice?.let { vm.startLocating(it.macAddress, it.deviceType) }
            }
        }
        val topBarState = LocalTopBarState.currentOrThrow
        // The title is left empty, so only the close icon appears in the top bar.
        topBarState.properties(
            "",
            navigationIcon = {
                IconButton(onClick = { vm.stopLocating(); windowController.close() }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        )
        // Animates the switch between the loading view and the invalid message whenever validity
        // flips.
        AnimatedContent(deviceIsValid) { isDeviceValid ->
            if (isDeviceValid) {
                // Animating on the name lets the locating message change smoothly when the name
                // resolves after the first composition.
                AnimatedContent(deviceName) {
                    SimpleLoadingView(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                        message = stringResource(Res.string.locating_configured_device, it),
                        dangerButtonMessage = stringResource(Res.string.cancel),
                        dangerButtonAction = windowController::close
                    )
                }
            } else {
                SimpleMessageView(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                    message = stringResource(Res.string.device_is_invalid_for_this_action)
                )
            }
        }
    }
}
