/*
 * Runs the device configuration flow for one device MAC inside a nested navigator that starts on
 * an empty screen. A screen model backs a root-level effect and the navigator effect, which also
 * gets a first-time flag. Once that flag is cleared and the nested stack is back to one entry, the
 * device is disconnected and the outer navigator pops. A dialog covers the content whenever the
 * connection status is anything other than Connected.
 */
package vet.inpulse.app.deviceConfig.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigHomeViewModel
import vet.inpulse.app.shared.utils.EmptyScreen
import vet.inpulse.miroza.core.io.engine.ChannelStatus

class DeviceConfigHomeScreen(
    val deviceMac: String
) : Screen {

    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { DeviceConfigHomeViewModel() }
        val rootNav = LocalNavigator.current

        // Keyed on the view model, so this effect restarts only when a different model instance is
        // supplied.
        LaunchedEffect(viewModel) {
            deviceConfigHomeEffect(viewModel, this@DeviceConfigHomeScreen, rootNav)
        }

        Navigator(EmptyScreen) { navigator ->
            val firstTime = remember { mutableStateOf(true) }

            LaunchedEffect(navigator) {
                navigatorEffect(navigator, this@DeviceConfigHomeScreen, firstTime)
            }

            // Going back to the root of the nested navigator leaves the device config flow
            if (!firstTime.value) {
                // A size of 1 means only the initial EmptyScreen is left on the nested stack.
                if (navigator.size == 1) {
                    // Keyed on Unit, so the disconnect and pop run once for as long as this branch
                    // stays in composition.
                    LaunchedEffect(Unit) {
                        viewModel.disconnectDevice()
                        rootNav?.pop()
                    }
                }
            }

            CurrentScreen()

            val connectionState = viewModel.connectionState.collectAsState()

            val messagesViewsBackground = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)

            val isShowingDialog = derivedStateOf {
                connectionState.value !is ChannelStatus.Connected
            }
            if (isShowingDialog.value) {
                // The empty dismiss handler means back presses and outside taps do not close the
                // dialog; it goes away only when the status becomes Connected.
                Dialog(onDismissRequest = {}) {
                    dialogContent(messagesViewsBackground, viewModel, rootNav, connectionState)
                }
            }
        }
    }
}
