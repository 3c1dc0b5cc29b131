/*
 * Shows a screen that locates the device bound in the app preferences, for a given receiver id.
 * The bound device is read from AppPreferences as state. A display name and a validity flag from
 * the injected DeviceValidator are derived from it. Bluetooth readiness goes into local state, and
 * together with the device and its validity it keys an effect that passes all three to
 * locateBoundDeviceEffect along with the screen's view model. An absent or invalid device shows a
 * message in place of the body.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import zalnenex.app.generated.resources.unknown_text

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.app.devicePicker.screens.DeviceValidator
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.EnsureBluetoothReady
import vet.inpulse.miroza.core.device.friendlyName
import kotlin.uuid.Uuid

class LocateBoundDeviceScreen(
    private val receiverId: Uuid,
    private val deviceValidator: DeviceValidator
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen instance across recompositions,
        // built with this receiver id.
        val viewModel: LocateBoundDeviceViewModel = rememberScreenModel { LocateBoundDeviceViewModel(receiverId) }

        val preferences = koinInject<AppPreferences>()
        // currentOrThrow throws if no window controller has been provided higher in the
        // composition.
        val windowController = localWindowController.currentOrThrow
        val boundDevice by preferences.boundDevice.collectAsState()

        val unknownText = stringResource(Res.string.unknown_text)
        // The name falls back in order: the device's own friendly name, then its type's friendly
        // name, then the unknown text. For example, a device with no name of its own shows its
        // type's name.
        val deviceName by remember { derivedStateOf {
            boundDevice?.friendlyName ?: boundDevice?.deviceType?.friendlyName() ?: unknownText
        } }
        val deviceIsValid by remember(boundDevice) { derivedStateOf {
            // A null bound device counts as invalid, so the invalid-device message is shown until
            // a device is bound.
            boundDevice?.let { deviceValidator.deviceTypeIsValid(it.deviceType) } ?: false
        } }

        // Starts false until EnsureBluetoothReady reports readiness through the callback below.
        var bluetoothIsReady by remember { mutableStateOf(false) }

        EnsureBluetoothReady(boundDevice) { bluetoothIsReady = it }

        // A change to any of the three keys cancels the running effect and starts it again with
        // the new values.
        LaunchedEffect(bluetoothIsReady, boundDevice, deviceIsValid) {
           locateBoundDeviceEffect(
               viewModel,
               boundDevice,
               bluetoothIsReady,
               deviceIsValid,
           )
        }

        localTopBarState.currentOrThrow.properties(
            "",
            titleContent = {
                locateBoundDeviceTopBarContent(
                    viewModel,
                    windowController,
                )
            },
        )

        // Keyed on validity, so the body is animated in again when a device becomes valid or
        // invalid; an invalid device shows its message instead of the locating view.
        AnimatedContent(deviceIsValid) { isDeviceValid ->
            if (isDeviceValid) {
                locateBoundDeviceBodyContent(
                    deviceName,
                    windowController,
                )
            } else {
                SimpleMessageView(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                    message = stringResource(Res.string.device_is_invalid_for_this_action)
                )
            }
        }
    }
}
