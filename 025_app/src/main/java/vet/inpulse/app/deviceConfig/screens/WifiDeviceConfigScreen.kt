/*
 * Shows the Wi-Fi configuration screen for one device, identified by its MAC, using Voyager
 * navigation and Compose. The screen model is bound to the MAC once the screen is composed, and
 * its state flows drive the network list, the scanning indicator, the connect popup and a warning
 * popup. Clicks and dismissals go straight to the model, which holds the state. Confirming the
 * warning runs the model's pending action and returns to the root screen.
 */
package vet.inpulse.app.deviceConfig.screens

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
import zalnenex.app.generated.resources.wifi_device_configuration
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.deviceConfig.viewModels.WifiDeviceConfigViewModel
import vet.inpulse.app.deviceConfig.views.DeviceConnectedViaWifiWarningPopup
import vet.inpulse.app.deviceConfig.views.WifiConnectPopup
import vet.inpulse.app.deviceConfig.views.WifiDeviceConfigView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.views.InpTooltipView
import kotlinx.coroutines.flow.update

class WifiDeviceConfigScreen(val deviceMac: String) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen's lifetime, so recompositions reuse
        // it instead of creating a new one.
        val wifiDeviceConfigViewModel = rememberScreenModel { WifiDeviceConfigViewModel() }

        // Runs bindDevice in a coroutine on first composition, and again only if the model or the
        // MAC key changes, not on every recomposition.
        LaunchedEffect(wifiDeviceConfigViewModel, deviceMac) {
            wifiDeviceConfigViewModel.bindDevice(deviceMac)
        }

        val navigator = LocalNavigator.currentOrThrow
        // Each flow is collected as Compose state, so a new value from the model recomposes the
        // parts that read it.
        val networkItems by wifiDeviceConfigViewModel.networkItems.collectAsState()
        val wifiScanningState by wifiDeviceConfigViewModel.wifiScanningState.collectAsState()
        val wifiConnectPopupState by wifiDeviceConfigViewModel.wifiConnectPopupState.collectAsState()
        val wifiConnectPopupOpen by wifiDeviceConfigViewModel.wifiConnectPopupOpen.collectAsState()
        val deviceIOOperator by wifiDeviceConfigViewModel.deviceIOOperator.collectAsState()
        val isShowingDeviceConnectedViaWifiWarningPopup by
            wifiDeviceConfigViewModel.isShowingDeviceConnectedViaWifiWarningPopup.collectAsState()

        // Title, back button and actions are set again on each recomposition, so the action icon
        // follows the current operator.
        LocalTopBarState.currentOrThrow.apply {
            properties(
                title = stringResource(Res.string.wifi_device_configuration),
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "")
                    }
                },
                actions = {
                    deviceIOOperator?.let {
                        // Shown only while an operator is set; its display name becomes the
                        // tooltip text.
                        InpTooltipView(contentDescription = it.getDisplayName()) {
                            IconButton(onClick = {}) {
                                Icon(it.getIcon(), "")
                            }
                        }
                    }
                },
            )
        }
        WifiDeviceConfigView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            networkItems = networkItems,
            scanning = wifiScanningState,
            onItemClicked = wifiDeviceConfigViewModel::selectWifiNetwork,
        )

        // The connect popup is composed only while the model flags it open, and dismissing it
        // calls dismissWifiConnection.
        if (wifiConnectPopupOpen) {
            WifiConnectPopup(
                state = wifiConnectPopupState,
                onDismissRequest = wifiDeviceConfigViewModel::dismissWifiConnection
            )
        }

        if (isShowingDeviceConnectedViaWifiWarningPopup) {
            // On confirm, the warning flag is cleared first. The model's pending action then runs
            // if one is set, and is skipped when null. Finally the navigator pops back to the root
            // screen.
            DeviceConnectedViaWifiWarningPopup(
                onDismissRequest = { wifiDeviceConfigViewModel.isShowingDeviceConnectedViaWifiWarningPopup.update { false } },
                onConfirmAction = {
                    wifiDeviceConfigViewModel.isShowingDeviceConnectedViaWifiWarningPopup.update { false }
                    wifiDeviceConfigViewModel.currentStateAction?.invoke()
                    navigator.popUntilRoot()
                })
        }
    }
}
