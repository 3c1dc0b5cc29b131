/*
 * Builds the capnograph zeroing screen for one record. It gets a view model for that record,
 * watches its connection and zeroing states, and puts a connection-aware title and a close button
 * in the shared top bar. It draws the zeroing view, whose buttons call the view model or close the
 * window. A flag kept only in the composition opens an info bottom sheet.
 */
package vet.inpulse.app.acquisition.monitor.screens

import zalnenex.app.generated.resources.zeroing
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.not_connected
import zalnenex.app.generated.resources.zero

import org.jetbrains.compose.resources.stringResource
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.app.acquisition.monitor.viewModels.capno.CapnoZeroingViewModel
import vet.inpulse.app.acquisition.monitor.views.components.CapnoZeroingView
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState

@OptIn(ExperimentalMaterial3Api::class)
class CapnoZeroingScreen(private val recordRef: RecordRef) : Screen, KoinComponent {

    @Composable
    override fun Content() {
        // Voyager keeps this model across recompositions of the screen, and Koin builds it once
        // with recordRef as its parameter.
        val viewModel = rememberScreenModel {
            get<CapnoZeroingViewModel>(parameters = { parametersOf(recordRef) })
        }
        // Throws if no window controller is provided above this screen, so the screen must be
        // hosted inside one.
        val windowController = LocalWindowController.currentOrThrow

        val capnoState by viewModel.capnoConnectionState.collectAsState()
        val zeroingState by viewModel.viewModelState.collectAsState()
        var showInfoBottomSheet by remember { mutableStateOf(false) }

        // Turns the connection state into a title suffix, for example SideStream gives "Capno
        // <zero> - Side Stream". Any other state gives an empty suffix, which leaves a trailing
        // space in the title.
        val capnoConnectionState = when (capnoState) {
            CapnoConnectionState.NotConnected -> "- ${stringResource(Res.string.not_connected)}"
            CapnoConnectionState.MainStream -> "- Main Stream"
            CapnoConnectionState.SideStream -> "- Side Stream"
            else -> ""
        }

        // The safe call skips setting the title when no top bar state is provided. Because it runs
        // on every recomposition, the title follows capnoState.
        LocalTopBarState.current?.properties(
            title = "Capno ${stringResource(Res.string.zero)} $capnoConnectionState",
            navigationIcon = {
                IconButton(onClick = windowController::close) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        )

        // The view can be closed only in the Ready state. Cancel and retry both go back to the
        // start. Start asks for zeroing with false, while a forced zero goes through its own
        // confirmation callback.
        CapnoZeroingView(
            modifier = Modifier.fillMaxWidth(),
            state = zeroingState,
            closeable = zeroingState == CapnoZeroingState.Ready,
            onCloseRequest = windowController::close,
            onCancelRequest = viewModel::backToStart,
            onStartRequest = { viewModel.requestCapnoZero(false) },
            onInfoRequest = { showInfoBottomSheet = true },
            onRetryRequest = viewModel::backToStart,
            onConfirmForceRequest = viewModel::confirmForceCapnoZeroing
        )

        // The sheet shows while the flag is true, and dismissing it clears the flag so the info
        // button can open it again.
        if (showInfoBottomSheet) {
            ModalBottomSheet(
                onDismissRequest = { showInfoBottomSheet = false }
            ) {
                Text(
                    modifier = Modifier.padding(16.dp),
                    text = stringResource(Res.string.zeroing),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
