/*
 * Shows the firmware update flow for one device, identified by its MAC address, as a Voyager
 * screen. It takes a view model from Koin, binds it to the device, then collects the view model's
 * state flows. It passes their current values, along with callbacks into the view model, to
 * FirmwareUpdateView. It also fills the shared top bar with a back button that pops the navigator
 * and an icon for the current device operator.
 */
package vet.inpulse.app.firmwareUpdate.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.firmware_updater_popup_title
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.shared.utils.getDisplayName
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.app.firmwareUpdate.views.FirmwareUpdateView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.InpTooltipView

class FirmwareUpdateScreen(val deviceMac: String) : Screen {
    @Composable
    override fun Content() {
        val viewModel: FirmwareUpdateViewModel = koinInject()

        // Keyed on both the view model and the MAC, so bindDevice runs on first composition and
        // again only when either key changes, not on every recomposition.
        LaunchedEffect(viewModel, deviceMac) {
            viewModel.bindDevice(deviceMac)
        }

        val navigator = LocalNavigator.currentOrThrow
        // Each collectAsState subscribes to one view-model flow. A new value from any of them
        // recomposes this content, which re-sends both the top bar properties and the view
        // arguments.
        val state by viewModel.state.collectAsState()
        val forceInstallChecked by viewModel.forceInstallFlag.collectAsState()
        val useBetaChannelChecked by viewModel.useBetaChannel.collectAsState()
        val deviceIOOperator by viewModel.deviceIOOperator.collectAsState()

        // The top bar is set again on each recomposition, so the action icon follows the current
        // operator and is hidden while it is null.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.firmware_updater_popup_title),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(Res.string.back_icon_description)
                    )
                }
            },
            actions = {
                deviceIOOperator?.let { operator ->
                    InpTooltipView(contentDescription = operator.getDisplayName()) {
                        IconButton(onClick = {}) {
                            Icon(
                                imageVector = operator.getIcon(),
                                contentDescription = "",
                            )
                        }
                    }
                }
            },
        )

        // Checkbox toggles and button actions all go back into the view model, so the view holds
        // no update state of its own. Closing pops the navigator, the same as the back button.
        FirmwareUpdateView(
            modifier = Modifier.fillMaxSize(),
            fwuState = state,
            forceInstallChecked = forceInstallChecked,
            useBetaChannelChecked = useBetaChannelChecked,
            forceInstall = { viewModel.setForceInstall(it) },
            useBetaChanel = { viewModel.setUseBetaChannel(it) },
            onCheckNewFirmware =  { viewModel.onCheckNewFirmware() },
            onDownloadNewFirmware = { viewModel.onDownloadNewFirmware() },
            onInstallFirmware = { viewModel.onInstallFirmware() },
            onClose = { navigator.pop() },
        )
    }
}
