/*
 * Shows and edits one device's configuration. A screen model is kept for this screen, a launched
 * effect binds it to the device, and every value shown is collected from the model's flows. Popup
 * visibility lives in the model's MutableStateFlows. The view's callbacks set them to true and the
 * popups reset them, so each popup is shown by a plain if on the collected flag. Firmware, Wi-Fi,
 * NIBP calibration and leak-test screens are pushed with the same deviceMac. Clearing Wi-Fi passes
 * through one or two confirmation popups.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.friendly_name
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.setting_device
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigViewModel
import vet.inpulse.app.deviceConfig.views.ConfirmDisconnectWifiPopup
import vet.inpulse.app.deviceConfig.views.DeviceConfigurationView
import vet.inpulse.app.deviceConfig.views.DeviceConnectedViaWifiWarningPopup
import vet.inpulse.app.deviceConfig.views.FriendlyNameConfigurationPopup
import vet.inpulse.app.firmwareUpdate.screens.FirmwareUpdateScreen
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * deviceMac comes from the caller and is passed unchanged to every screen this one opens. The mac
 * shown in the view is instead collected from the model.
 */
class DeviceConfigMainScreen(val deviceMac: String) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one DeviceConfigViewModel for this screen across
        // recompositions.
        val viewModel = rememberScreenModel { DeviceConfigViewModel() }
        LaunchedEffect(viewModel) {
            // Keyed on the model, the effect runs once per model and is cancelled when the screen
            // leaves composition. It builds the binding from the model and this screen, then
            // invokes it at once.
            DeviceConfigScreenContentBindToDevice(viewModel, this@DeviceConfigMainScreen)()
        }
        // currentOrThrow fails if no navigator or top bar state has been provided above this
        // screen.
        val navigator = LocalNavigator.currentOrThrow
        val topAppBar = LocalTopBarState.currentOrThrow

        val mac by viewModel.getDeviceMac().collectAsState()
        val serialNumber by viewModel.getSerialNumber().collectAsState()
        val firmwareVersion by viewModel.getFirmwareVersion().collectAsState()
        val hasUpdateAvailable by viewModel.getHasFirmwareUpdateAvailable().collectAsState()

        val deviceIOOperator by viewModel.getDeviceIOOperator().collectAsState()
        val deviceName by viewModel.getDeviceName().collectAsState()
        val friendlyName by viewModel.getFriendlyName().collectAsState()
        // This flag feeds the view's isDeviceConfigurable parameter.
        val canChangeFriendlyName by viewModel.isDeviceConfigurable().collectAsState()
        val wifiAvailable by viewModel.getWifiAvailable().collectAsState()
        val wifiText by viewModel.getWifiText().collectAsState()

        // The popup flags are public mutable flows on the model, written directly by the callbacks
        // below.
        val isShowingFriendlyNamePopup by viewModel.isShowingFriendlyNamePopup.collectAsState()
        val isShowingConfirmDisconnectWifiPopup by viewModel.isShowingConfirmDisconnectWifiPopup.collectAsState()
        val isShowingDeviceConnectedViaWifiWarningPopup by viewModel.isShowingDeviceConnectedViaWifiWarningPopup.collectAsState()

        val showNibpCalibrationConfig by viewModel.showNibpCalibrationConfig.collectAsState()

        // The title uses the friendly name and falls back to deviceName while it is null.
        topAppBar.properties(
            stringResource(Res.string.setting_device, friendlyName ?: deviceName),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "")
                }
            },
            actions = {
                deviceIOOperator?.let { iooperator ->
                    InpTooltipView(contentDescription = iooperator.getDisplayName()) {
                        IconButton(onClick = {
                        }) {
                            Icon(iooperator.getIcon(), "")
                        }
                    }
                }
            },
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // Clicks on firmware, Wi-Fi, NIBP calibration and leak test push new screens. Clicks
            // on the friendly name and on Wi-Fi clear only raise popup flags.
            DeviceConfigurationView(modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
                mac = mac,
                serial = serialNumber,
                showNibpConfig = showNibpCalibrationConfig,
                firmwareVersion = firmwareVersion,
                hasFirmwareUpdateAvailable = hasUpdateAvailable,
                onFirmwareClicked = {
                    navigator.push(FirmwareUpdateScreen(deviceMac))
                },
                isDeviceConfigurable = canChangeFriendlyName,
                friendlyName = friendlyName,
                onFriendlyNameClicked = {
                    viewModel.isShowingFriendlyNamePopup.update { true }
                },
                wifiAvailable = wifiAvailable,
                wifi = wifiText,
                onWifiClicked = {
                    navigator.push(WifiDeviceConfigScreen((deviceMac)))
                },
                onWifiClearClicked = {
                    viewModel.isShowingConfirmDisconnectWifiPopup.update { true }
                },
                onNibpCalibrationClicked = {
                    navigator.push(
                        NibpCalibrationScreen(
                            deviceMac = deviceMac,
                        )
                    )
                },
                onNibpLeakTestClicked = {
                    navigator.push(NibpLeakTestScreen(deviceMac))
                },
            )

            // The popups come after the view inside the Box, so they draw over it.
            if (isShowingFriendlyNamePopup) {
                // With no friendly name the field starts empty. Confirming saves the name first
                // and then closes the popup.
                FriendlyNameConfigurationPopup(
                    title = stringResource(Res.string.friendly_name),
                    initialFriendlyName = friendlyName ?: "",
                    onDismissRequest = { viewModel.isShowingFriendlyNamePopup.update { false } },
                    confirmButton = { newName ->
                        viewModel.updateFriendlyName(newName)
                        viewModel.isShowingFriendlyNamePopup.update { false }
                    },
                    confirmButtonText = stringResource(Res.string.save_text),
                )
            }

            if (isShowingConfirmDisconnectWifiPopup) {
                // A null Wi-Fi text is shown as an empty network name.
                ConfirmDisconnectWifiPopup(
                    wifiNetworkName = wifiText ?: "",
                    onDismissRequest = { viewModel.isShowingConfirmDisconnectWifiPopup.update { false } },
                    onConfirmAction = {
                        viewModel.isShowingConfirmDisconnectWifiPopup.update { false }
                        if (viewModel.deviceIsConnectedViaWifi()) {
                            // When the model reports a Wi-Fi connection, nothing is disconnected
                            // yet, and the warning popup must be confirmed as well.
                            viewModel.isShowingDeviceConnectedViaWifiWarningPopup.update { true }
                        } else {
                            // Otherwise Wi-Fi is disconnected straight away.
                            viewModel.disconnectWifi()
                        }
                    },
                )
            }

            if (isShowingDeviceConnectedViaWifiWarningPopup) {
                // Dismissing only hides the warning and leaves Wi-Fi connected. Confirming
                // disconnects and pops the navigator back to its root, leaving this screen.
                DeviceConnectedViaWifiWarningPopup(
                    onDismissRequest = {
                        viewModel.isShowingDeviceConnectedViaWifiWarningPopup.update {
                            false
                        }
                    },
                    onConfirmAction = {
                        viewModel.isShowingDeviceConnectedViaWifiWarningPopup.update {
                            false
                        }
                        viewModel.disconnectWifi()
                        navigator.popUntilRoot()
                    },
                )
            }
        }
    }
}
