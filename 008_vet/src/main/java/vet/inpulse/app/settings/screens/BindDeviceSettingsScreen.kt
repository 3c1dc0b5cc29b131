/*
 * Shows the settings screen for binding a device for automatic connection. It sets the shared top
 * bar's title and back button, then renders BindDeviceSettingsView with the bound device from
 * BindDeviceViewModel. Unbinding calls the view model directly, while binding pushes
 * LocateDeviceScreen with the view model's id.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.automatic_connection_configuration
import zalnenex.app.generated.resources.link

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.devicePicker.screens.AcceptAllDevices
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
import vet.inpulse.app.settings.viewModels.BindDeviceViewModel
import vet.inpulse.app.settings.views.BindDeviceSettingsView
import vet.inpulse.app.shared.utils.LocalTopBarState

internal class BindDeviceSettingsScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen instance, so its state and id stay
        // the same across recompositions.
        val viewModel: BindDeviceViewModel = rememberScreenModel { BindDeviceViewModel() }

        val navigator = LocalNavigator.currentOrThrow
        // Each new value of boundDevice recomposes the view below.
        val boundDevice by viewModel.boundDevice.collectAsState()

        // currentOrThrow throws if no top bar state is provided above this screen, and these
        // properties are set again on every composition.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.automatic_connection_configuration),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )

        // stringResource is composable, so it is read here and not inside the click lambda; it is
        // also a remember key, so a new text rebuilds the bind callback.
        val link = stringResource(Res.string.link)
        // Both callbacks are remembered, so the view gets the same lambdas until their keys
        // change.
        BindDeviceSettingsView(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            boundDevice = boundDevice,
            unbidDeviceRequest = remember(viewModel) { viewModel::unbindDevice },
            bindDeviceRequest = remember(navigator, viewModel, link) {
                {
                    // With AcceptAllDevices, the picker lets any located device be chosen.
                    navigator.push(
                        LocateDeviceScreen(
                            receiverId = viewModel.id,
                            performActionText = link,
                            deviceValidator = AcceptAllDevices,
                        ),
                    )
                }
            },
        )
    }
}
