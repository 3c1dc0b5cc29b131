/*
 * Device picker screen. Once Bluetooth is ready it starts locating, shows found and remembered
 * devices from the view model's state flows, and turns taps into actions. Opening configuration
 * pushes a device config screen. The perform action validates the device type and posts a
 * DevicePicked event to the receiver through the shared event bus. View model notifications are
 * collected for the screen's lifetime and shown as snackbars, and a local MAC state drives the
 * forget dialog, so the view model forgets a device only after the dialog is confirmed.
 */
package vet.inpulse.app.devicePicker.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_is_invalid_for_this_action
import zalnenex.app.generated.resources.device_picker_connection_failed

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.devicePicker.viewModels.LocateDeviceNotifications
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.device_picker
import zalnenex.app.generated.resources.forget_device_message
import zalnenex.app.generated.resources.forget_device_title
import zalnenex.app.generated.resources.yes
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.deviceConfig.screens.DeviceConfigHomeScreen
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.devicePicker.viewModels.LocateDeviceViewModel
import vet.inpulse.app.devicePicker.views.LocateDeviceView
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.util.EnsureBluetoothReady
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface
import kotlin.uuid.Uuid

/**
 * Turns a notification into localized text. Because the when is used as a value, it must cover
 * every notification case, so a new case needs its own string here. It suspends because getString
 * loads the resource.
 */
private suspend fun LocateDeviceNotifications.getMessage() = when (this) {
    LocateDeviceNotifications.DeviceIsInvalid -> getString(Res.string.device_is_invalid_for_this_action)
    LocateDeviceNotifications.ConnectionFailed -> getString(Res.string.device_picker_connection_failed)
}

/**
 * A null receiverId turns the perform action into a no-op. deviceValidator decides which device
 * types the perform action accepts, while opening configuration accepts every type.
 */
class LocateDeviceScreen(
    private val receiverId: Uuid?,
    private val performActionText: String?,
    private val deviceValidator: DeviceValidator,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen instance across recompositions, so
        // locating state survives redraws.
        val viewModel: LocateDeviceViewModel = rememberScreenModel { LocateDeviceViewModel() }
        val eventBus: LocateDeviceEventBus = koinInject()

        val windowController = LocalWindowController.current
        // This needs the screen to run inside a Voyager navigator, and the navigator's item count
        // also decides between the close and back buttons.
        val navigator = LocalNavigator.currentOrThrow
        // currentOrThrow fails during composition when no top bar state is provided above this
        // screen.
        val tsi = LocalTopBarState.currentOrThrow
        val locating by viewModel.locating.collectAsState()
        val stopingLocating by viewModel.stopingLocating.collectAsState()
        val deviceList by viewModel.deviceItems.collectAsState()
        val knownDeviceList by viewModel.knownDeviceItems.collectAsState()
        val selectedDevice by viewModel.selectedItem.collectAsState()

        // Holds the MAC that awaits the forget confirmation; null means no dialog is shown.
        var deviceMacToForget by remember { mutableStateOf<String?>(null) }

        val snackbarSender = LocalSnackbarSender.current
        // Keyed on the view model, the collection starts once and is cancelled when the screen
        // leaves composition.
        LaunchedEffect(viewModel) {
            collectSnackbars(viewModel, snackbarSender)
        }

        // The locating check keeps a second start from being issued while a locate is already
        // running when this block runs again.
        EnsureBluetoothReady(viewModel) {
            if (!locating) viewModel.startLocating()

        }
        tsi.properties(
            title = stringResource(Res.string.device_picker),
            navigationIcon = @Composable {
                // Root screen closes the window; otherwise go back one screen
                if (navigator.items.size == 1) {
                    // windowController is nullable, and without one the close button does nothing.
                    IconButton(
                        onClick = {
                            windowController?.close()
                        },
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                } else {
                    IconButton(
                        onClick = { navigator.pop() },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            },
        )

        val modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp)

        // Opening configuration passes { true } as the validator, so any located or known device
        // can be configured regardless of its type.
        val onDeviceClick: (DeviceMacAndInterface) -> Unit = { deviceMacAndInterface ->
            val openDeviceConfig: (Device) -> Unit = { device ->
                navigator.push(
                    DeviceConfigHomeScreen(device.deviceInfo.macAddress),
                )
            }

            if (viewModel.isKnownDevice(deviceMacAndInterface.mac)) {
                // Known devices are reconnected by MAC alone, and the callback opens the config
                // screen with that device's MAC.
                viewModel.connectToKnownDevice(
                    deviceMacAndInterface.mac,
                    { true },
                    openDeviceConfig,
                )
            } else {
                viewModel.holdDeviceAndStopLocate(
                    deviceMacAndInterface,
                    { true },
                    openDeviceConfig,
                )
            }
        }

        // The device reaches the receiver only through this callback; with no receiver the
        // action does nothing.
        val onPerformAction: (DeviceMacAndInterface) -> Unit = { deviceMacAndInterface ->
            receiverId?.let { receiverId ->
                val sendDevicePickedToReceiver: (Device) -> Unit = { device ->
                    eventBus.sendEvent(LocateDeviceAppEvent.DevicePicked(receiverId, device))
                    // Popping only when other screens are below keeps the root screen shown.
                    if (navigator.items.size > 1) {
                        navigator.pop()
                    }
                }
                // Known devices are reconnected by MAC, new ones are held after locating stops.
                if (viewModel.isKnownDevice(deviceMacAndInterface.mac)) {
                    // Here deviceTypeIsValid decides whether the device is accepted, unlike the
                    // config path, which accepts every type.
                    viewModel.connectToKnownDevice(
                        deviceMacAndInterface.mac,
                        deviceValidator::deviceTypeIsValid,
                        sendDevicePickedToReceiver,
                    )
                } else {
                    viewModel.holdDeviceAndStopLocate(
                        deviceMacAndInterface,
                        deviceValidator::deviceTypeIsValid,
                        sendDevicePickedToReceiver,
                    )
                }
            }
        }

        // The view reports intents only through these callbacks. Selection goes straight to the
        // view model, and stopingLocating is passed through for the view to reflect.
        LocateDeviceView(
            modifier = modifier,
            deviceList = deviceList,
            knownDeviceList = knownDeviceList,
            selectedItem = selectedDevice,
            performActionText = performActionText,
            stopingLocating = stopingLocating,
            onOpenConfigRequest = onDeviceClick,
            onItemSelected = viewModel::selectItem,
            onPerformActionRequest = onPerformAction,
            // Only records the MAC; nothing is forgotten until the dialog is confirmed.
            onKnownDeviceForgetRequested = { deviceMacToForget = it },
        )

        if (deviceMacToForget != null) {
            // The null check above makes this non-null, and the copy gives the button lambdas a
            // fixed MAC even if the state changes later.
            val macToForget = deviceMacToForget!!
            // Yes forgets the captured MAC and clears the state, while dismissing or Cancel only
            // clears it, so every exit closes the dialog.
            AlertDialog(
                onDismissRequest = {
                    deviceMacToForget = null
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.forgetDevice(macToForget)
                            deviceMacToForget = null
                        },
                    ) {
                        Text(stringResource(Res.string.yes))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            deviceMacToForget = null
                        },
                    ) {
                        Text(stringResource(Res.string.cancel))
                    }
                },
                title = { Text(stringResource(Res.string.forget_device_title)) },
                text = { Text(stringResource(Res.string.forget_device_message)) },
            )
        }
    }
}

/**
 * Shows every notification of the view model as an error snackbar; suspends while collecting.
 */
private suspend fun collectSnackbars(viewModel: LocateDeviceViewModel, snackbarSender: AppSnackbarSender) {
    // Each notification is converted to text and sent before the next one is taken, so a send that
    // suspends holds back later notifications.
    viewModel.notifications.collect { notification ->
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = notification.getMessage(),
                    level = notification.level,
                )
            )
        )
    }
}
