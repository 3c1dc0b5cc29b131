/*
 * Runs the configuration flow for one device address as a screen that owns its own inner
 * navigator. A screen model binds to the device, and the inner stack starts on an empty
 * placeholder before the main configuration screen is pushed onto it. The connection state is
 * collected from the screen model and drives a modal dialog shown over the inner screens. When the
 * inner stack drops back to the placeholder alone, the device is disconnected and this screen is
 * popped from the outer navigator.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.connecting_ellipsis
import zalnenex.app.generated.resources.device_disconnected
import zalnenex.app.generated.resources.disconnecting_ellipsis
import zalnenex.app.generated.resources.reconnect
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigHomeViewModel
import vet.inpulse.app.shared.utils.EmptyScreen
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.miroza.core.io.engine.ChannelStatus

/**
 * The device address is used both to bind the screen model and to open the main configuration
 * screen.
 */
class DeviceConfigHomeScreen(val deviceMac: String) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { DeviceConfigHomeViewModel() }
        val rootNav = LocalNavigator.current
        val connectionState by viewModel.connectionState.collectAsState()
        // Guards the stack-size check below: before the first push, the inner stack holds only the
        // placeholder, so without this flag the screen would disconnect and close straight away.
        var firstTime = remember { mutableStateOf(true) }

        // Keyed on viewModel, so binding (which also connects when needed) runs once per screen
        // model rather than on every recomposition. An unknown device closes the configuration.
        LaunchedEffect(viewModel) {
            if (!viewModel.bindToDevice(deviceMac)) {
                rootNav?.pop()
            }
        }

        // The inner stack is rooted at a placeholder, so a size of 1 means every real
        // configuration screen has been popped.
        Navigator(EmptyScreen) { navigator ->

            LaunchedEffect(navigator) {
                navigator.push(DeviceConfigMainScreen(deviceMac))

                // Cleared only after the push, so the size check never mistakes the initial
                // one-entry stack for the user leaving.
                firstTime.value = false
            }

            // Leaving the last inner screen closes the device configuration
            if (!firstTime.value && navigator.size == 1) {
                // In an effect so a recomposition does not disconnect and pop again.
                LaunchedEffect(Unit) {
                    viewModel.disconnectDevice()
                    rootNav?.pop()
                }
            }

            // Renders the top inner screen; the dialog composed after it appears above it.
            CurrentScreen()

            // Surface colour at 0.8 alpha gives the dialog a partly transparent background.
            val messagesViewsBackground = MaterialTheme.colorScheme.surface.copy(0.8f)
            // Every status other than Connected shows the dialog, including the Connecting status
            // while binding is still under way.
            val isShowingDialog: Boolean by derivedStateOf {
                connectionState !is ChannelStatus.Connected
            }
            if (isShowingDialog) {
                // The empty dismiss handler means a back press or an outside tap does not close
                // the dialog. Only a change of state or a button action ends it.
                Dialog(onDismissRequest = {}) {
                    val modifier =
                        Modifier.clip(MaterialTheme.shapes.medium).background(messagesViewsBackground)
                    val dialogModifier =
                        modifier.padding(16.dp)
                    // The Connected branch stays empty because the dialog is never shown in that
                    // state. It is kept so the `when` covers every status.
                    when (connectionState) {
                        is ChannelStatus.Connected -> {}
                        is ChannelStatus.Connecting -> {
                            // Cancel disconnects and then pops the outer navigator to its root,
                            // which leaves the configuration entirely.
                            SimpleLoadingView(
                                modifier = dialogModifier,
                                message = stringResource(Res.string.connecting_ellipsis),
                                messageStyle = MaterialTheme.typography.titleLarge,
                                dangerButtonMessage = stringResource(Res.string.cancel),
                                dangerButtonAction = {
                                    viewModel.disconnectDevice()
                                    rootNav?.popUntilRoot()
                                }
                            )
                        }

                        is ChannelStatus.Disconnecting ->
                            SimpleLoadingView(
                                modifier = dialogModifier,
                                message = stringResource(Res.string.disconnecting_ellipsis),
                                messageStyle = MaterialTheme.typography.titleLarge
                            )

                        is ChannelStatus.Disconnected, is ChannelStatus.Error -> {
                            // Disconnected and Error share one view. Reconnect hides the dialog
                            // once the state becomes Connected, while Cancel pops to the root
                            // without a disconnect call.
                            SimpleMessageView(
                                modifier = dialogModifier,
                                message = stringResource(Res.string.device_disconnected),
                                messageStyle = MaterialTheme.typography.titleLarge,
                                confirmButtonMessage = stringResource(Res.string.reconnect),
                                confirmButtonAction = { viewModel.connectToDevice() },
                                dangerButtonMessage = stringResource(Res.string.cancel),
                                dangerButtonAction = { rootNav?.popUntilRoot() }
                            )
                        }
                    }
                }
            }
        }
    }
}
