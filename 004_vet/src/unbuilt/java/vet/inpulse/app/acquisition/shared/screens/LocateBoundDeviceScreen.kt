/*
 * Shows a loading view while the screen model searches for the device saved in preferences, for
 * the given receiver. The screen model is built once with the receiver id, and the bound device
 * arrives from preferences as a flow. Locating starts with its MAC address inside the
 * EnsureBluetoothReady block. The top-bar icon stops locating, then closes the window; the loading
 * view's cancel only closes the window.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.locating_configured_device
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.localTopBarState
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.util.EnsureBluetoothReady
import vet.inpulse.miroza.core.device.friendlyName

class LocateBoundDeviceScreen(private val receiverId: Uuid) : Screen {

    @Composable
    override fun Content() {
        val viewModel: LocateBoundDeviceViewModel = rememberScreenModel { LocateBoundDeviceViewModel(receiverId) }
        val preferences: AppPreferences = koinInject()

        val windowController: WindowController = localWindowController.currentOrThrow
        // Starts as null until preferences emit, so the first frames show no device and start no
        // locating.
        val boundDevice by preferences.boundDevice.collectAsState(null)
        EnsureBluetoothReady(boundDevice) {
            val mac = boundDevice?.macAddress
            // A bound device without a MAC address never starts locating.
            if (mac != null)
                viewModel.startLocating(mac)
        }

        // Empty title, so the top bar carries only the close icon.
        localTopBarState.currentOrThrow.properties("", navigationIcon = {
            IconButton(onClick = {
                viewModel.stopLocating()
                windowController.close()
            }) {
                Icon(Icons.Default.Clear, null)
            }
        })
        // Animates between device values; while the device is null the content stays empty.
        AnimatedContent(boundDevice) { device ->
            if (device != null) {
                // A stored friendly name wins; otherwise the device type's friendly name is used.
                val deviceName = device.friendlyName ?: device.deviceType.friendlyName()
                SimpleLoadingView(
                    Modifier.fillMaxSize(),
                    stringResource(Res.string.locating_configured_device, deviceName),
                    onCancel = windowController::close
                )
            }
        }
    }
}
