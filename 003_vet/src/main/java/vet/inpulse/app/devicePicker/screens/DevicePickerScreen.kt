/*
 * Shows a Voyager screen where the user picks a device from the list that DevicePickerViewModel
 * locates, then either configures it or starts an acquisition for recordRef. Content gets
 * AcquisitionService and the view model from Koin and collects the view model's flows as Compose
 * state. While the screen is in composition, a one-time effect checks Bluetooth and starts
 * locating, and it disposes the view model when the screen leaves. The top bar's close button
 * finishes the acquisition and closes the window. DevicePickerView's callbacks send selection,
 * configuration and start back to the view model and the navigator.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_icon_description
import zalnenex.app.generated.resources.configure
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.start
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.deviceConfig.screens.DeviceConfigHomeScreen
import vet.inpulse.app.devicePicker.viewModels.DevicePickerViewModel
import vet.inpulse.app.devicePicker.views.DevicePickerView
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.util.LocalBluetoothPermission

/**
 * When recordRef is null, starting an acquisition does nothing and acquisitionAvailable is false.
 */
class DevicePickerScreen(val recordRef: RecordRef?) : Screen {
    @Composable
    override fun Content() {
        val acquisitionService = koinInject<AcquisitionService>()
        val viewModel = koinInject<DevicePickerViewModel>()

        val windowController = LocalWindowController.current
        val navigator = LocalNavigator.current
        val bluetoothPermission = LocalBluetoothPermission.current

        // status stays a State object instead of a delegated value, so the helper it is passed to
        // can read later updates, not just the value at launch.
        val status = viewModel.locatorStatus.collectAsState()
        val deviceItems by viewModel.deviceItems.collectAsState()
        val selectedDevice by viewModel.selectedItem.collectAsState()

        val coroutineScope = rememberCoroutineScope()
        // The effect is keyed on viewModel, so locating starts once per view model instance. If a
        // different instance is injected, the old one is disposed and locating restarts.
        DisposableEffect(viewModel) {
            // The coroutine runs in the composition's scope, so it is cancelled when Content
            // leaves composition.
            coroutineScope.launch {
                checkBluetoothAndStartLocating(
                    permission = bluetoothPermission,
                    model = viewModel,
                    screen = this@DevicePickerScreen,
                    status = status,
                )
            }
            onDispose {
                // This runs when the screen leaves composition or when the viewModel key changes.
                viewModel.dispose()
            }
        }

        // If no top bar state is provided, no title or close button is set.
        LocalTopBarState.current?.let {
            it.properties(
                title = stringResource(Res.string.device_picker),
                navigationIcon = {
                    IconButton(
                        onClick = {
                            recordRef?.let { acquisitionService.finishAcquisition(it) }
                            windowController?.close()
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = stringResource(Res.string.cancel_icon_description)
                        )
                    }
                },
            )
        }

        DevicePickerView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            deviceList = deviceItems,
            selectedItem = selectedDevice,
            onItemSelected = { device -> device?.let(viewModel::selectItem) },
            configureButtonText = stringResource(Res.string.configure),
            onConfig = { device ->
                if (navigator != null) {
                    // The view model is told about the device before the config screen for its mac
                    // is pushed.
                    viewModel.onConfigDevice(device)
                    navigator.push(DeviceConfigHomeScreen(device.mac))
                }
            },
            startAcqText = stringResource(Res.string.start),
            onStartAcq = { device ->
                recordRef?.let { viewModel.onStartAcquisition(it, device) }
            },
            canConfigureDevice = { device ->
                navigator != null && viewModel.canConfigureDevice(device.mac)
            },
            acquisitionAvailable = recordRef != null,
            canAcquireDevice = { true },
        )
    }
}
