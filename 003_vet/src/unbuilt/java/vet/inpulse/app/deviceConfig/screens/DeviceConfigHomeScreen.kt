/*
 * Shows the configuration flow for one device MAC inside a nested Voyager navigator, with a dialog
 * laid over it whenever the device channel is not connected. On entry the view model is bound to
 * the MAC, and a failed bind pops the outer navigator. The inner navigator starts on an empty root
 * and at once pushes the menu screen, so getting back to that root disconnects and leaves the
 * flow. The dialog follows the collected channel status: a spinner while connecting or
 * disconnecting, and a reconnect or dismiss message when disconnected or in error.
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
import androidx.compose.runtime.setValue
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

// TODO refactor?
class DeviceConfigHomeScreen(
    val deviceMac: String,
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so the
        // effect keyed on it runs once.
        val viewModel =
            rememberScreenModel { DeviceConfigHomeViewModel() }
        val rootNav = LocalNavigator.current

        LaunchedEffect(viewModel) {
            // A false result from setDevice means the MAC could not be bound, so the screen
            // removes itself from the outer navigator.
            if (!viewModel.setDevice(deviceMac)) {
                rootNav?.pop()
            }
        }

        Navigator(EmptyScreen) { navigator ->
            var firstTime by remember { mutableStateOf(true) }
            // The push runs once per inner navigator, and firstTime only turns false after it, so
            // the root check below does not fire while the navigator still holds just the empty
            // root.
            LaunchedEffect(navigator) {
                navigator.push(DeviceConfigMenuScreen(deviceMac))
                firstTime = false
            }
            // Going back to the inner navigator's root leaves the whole config flow
            if (!firstTime && navigator.size == 1) {
                // Keyed on Unit, the effect starts each time this branch enters composition, and
                // it disconnects before popping so the channel is not left open.
                LaunchedEffect(Unit) {
                    viewModel.disconnectDevice()
                    rootNav?.pop()
                }
            }
            CurrentScreen()

            val connectionState by viewModel.connectionState.collectAsState()
            val messagesViewsBackground =
                MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)

            // Any status other than Connected shows the dialog; for example, Connecting gives a
            // spinner and Error gives the reconnect message.
            val isShowingDialog by derivedStateOf {
                connectionState !is ChannelStatus.Connected
            }

            if (isShowingDialog) {
                // The dismiss request does nothing, so a back press or an outside tap cannot close
                // the dialog, and only the view's own buttons act.
                Dialog(onDismissRequest = {}) {
                    val dialogModifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(color = messagesViewsBackground)
                        .padding(16.dp)

                    // The Connected branch is empty because the dialog is hidden in that state,
                    // but the when still lists it.
                    when (connectionState) {
                        ChannelStatus.Disconnecting -> {
                            SimpleLoadingView(
                                modifier = dialogModifier,
                                text = stringResource(Res.string.disconnecting_ellipsis),
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }

                        ChannelStatus.Disconnected, is ChannelStatus.Error -> {
                            SimpleMessageView(
                                modifier = dialogModifier,
                                text = stringResource(Res.string.device_disconnected),
                                style = MaterialTheme.typography.titleLarge,
                                actionText = stringResource(Res.string.reconnect),
                                onActionClick = remember(viewModel) {
                                    {
                                        // Reconnecting leaves the user on the current screen, and
                                        // the dialog goes away once the status becomes Connected.
                                        viewModel.connectToDevice()
                                    }
                                },
                                onDismissClick = remember(rootNav) {
                                    {
                                        // Dismissing returns the outer navigator to its root
                                        // without calling disconnectDevice.
                                        rootNav?.popUntilRoot()
                                    }
                                }
                            )
                        }

                        is ChannelStatus.Connected -> {}
                        ChannelStatus.Connecting -> {
                            SimpleLoadingView(
                                modifier = dialogModifier,
                                text = stringResource(Res.string.connecting_ellipsis),
                                style = MaterialTheme.typography.titleLarge,
                                onDismissButtonClick = remember(viewModel, rootNav) {
                                    {
                                        // Cancelling an attempt in progress disconnects first and
                                        // then returns the outer navigator to its root.
                                        viewModel.disconnectDevice()
                                        rootNav?.popUntilRoot()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
