/*
 * A Voyager screen that scans for Bluetooth devices of the given types and lets the user either
 * configure one or hand it back to a waiting receiver. Content collects the view model's state
 * flows, starts locating once Bluetooth is ready, puts the picker title and extra actions in the
 * shared top bar, and passes the state and callbacks to LocateDeviceView. Configuring and picking
 * both go through holdDeviceAndStopLocate, and its callback then navigates or sends the pick on
 * the event bus.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.device_picker
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.deviceConfig.screens.DeviceConfigHomeScreen
import vet.inpulse.app.devicePicker.LocateDeviceAppEvent
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.devicePicker.viewModels.LocateDeviceViewModel
import vet.inpulse.app.devicePicker.views.LocateDeviceView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.util.EnsureBluetoothReady
import vet.inpulse.miroza.core.device.DeviceType

/**
 * When receiverId is null, picking a device does nothing; performActionText is passed to the view
 * unchanged.
 */
class LocateDeviceScreen(
    private val deviceTypes: List<DeviceType>,
    private val receiverId: Uuid?,
    private val performActionText: String?
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel ties the view model to this screen, so scan state survives
        // recomposition.
        val viewModel: LocateDeviceViewModel = rememberScreenModel { LocateDeviceViewModel() }
        val eventBus: LocateDeviceEventBus = koinInject()
        val windowController = LocalWindowController.current
        val navigator = LocalNavigator.currentOrThrow
        val locating by viewModel.locating.collectAsState()
        val deviceList by viewModel.deviceItems.collectAsState()
        val selected by viewModel.selectedItem.collectAsState()
        val isConfigureDeviceEnabled by viewModel.isConfigureDeviceEnabled.collectAsState()

        // Start scanning once Bluetooth is ready, unless a scan is already running
        EnsureBluetoothReady(viewModel, {
            if (!locating) {
                viewModel.startLocating(deviceTypes)
            }
        })
        LocalTopBarState.currentOrThrow.properties(stringResource(Res.string.device_picker), actions = {
            LocateDeviceScreenContent(navigator, viewModel, windowController)
        })
        val modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)
        LocateDeviceView(
            modifier,
            deviceList,
            selected,
            isConfigureDeviceEnabled,
            performActionText,
            onConfigure = { device ->
                viewModel.holdDeviceAndStopLocate(device) {
                    // The MAC address comes from the callback's argument, the held device, not
                    // from the clicked item.
                    navigator.push(DeviceConfigHomeScreen(it.deviceInfo.macAddress))
                }
            },
            onUnpair = viewModel::unpairDevice,
            onDevicePicked = { device ->
                if (receiverId != null) {
                    viewModel.holdDeviceAndStopLocate(device) {
                        // The event pairs receiverId with the held device so the result can be
                        // matched to whoever asked for it.
                        eventBus.sendEvent(LocateDeviceAppEvent.DevicePicked(receiverId, it))
                        // Pops only when another screen lies below; on a one-screen stack the
                        // picker stays shown after the pick.
                        if (navigator.items.size > 1) {
                            navigator.pop()
                        }
                    }
                }
            }
        )
    }
}
