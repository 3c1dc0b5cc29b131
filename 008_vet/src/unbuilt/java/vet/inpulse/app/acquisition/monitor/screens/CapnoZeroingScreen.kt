/*
 * Shows a screen for zeroing a capnography sensor tied to one record. Content builds a view model
 * from Koin with the record reference, collects its connection and zeroing states as Compose
 * state, and puts the connection mode in the top bar title. The view's callbacks either call the
 * view model or close the window. A local flag opens and closes an info bottom sheet.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.monitor.data.CapnoZeroingState
import vet.inpulse.app.acquisition.monitor.viewModels.capno.CapnoZeroingViewModel
import vet.inpulse.app.acquisition.monitor.views.boxes.CapnoZeroingView
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.miroza.core.device.data.CapnoConnectionState

/**
 * recordRef is passed to Koin only as the parameter for creating the view model.
 */
class CapnoZeroingScreen(
    private val recordRef: RecordRef
) : Screen, KoinComponent {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for this screen across recompositions, so Koin
        // runs only the first time.
        val viewModel = rememberScreenModel { get<CapnoZeroingViewModel> { parametersOf(recordRef) } }
        val connectionInformation by viewModel.capnoConnectionState.collectAsState()
        val viewModelState by viewModel.viewModelState.collectAsState()
        var showInfoBottomSheet by remember { mutableStateOf(false) }
        // Throws if no window controller is provided above this screen.
        val windowController = LocalWindowController.currentOrThrow
        val topBarState = LocalTopBarState.current
        // For example, SideStream gives the title "Capno <zero text> - Side Stream". Any other
        // state leaves the suffix empty, so the title ends with a trailing space.
        val capnoModeDescription = when (connectionInformation) {
            CapnoConnectionState.MainStream -> "- Main Stream"
            CapnoConnectionState.SideStream -> "- Side Stream"
            CapnoConnectionState.NotConnected -> "- ${stringResource(Res.string.not_connected)}"
            else -> ""
        }
        // This runs on every recomposition. When no top bar state is provided, the title and close
        // icon are not set.
        topBarState?.properties(
            title = "Capno ${stringResource(Res.string.zero)} $capnoModeDescription",
            navigationIcon = { DefaultCloseNavigationIcon { windowController.close() } }
        )

        // Render the screen
        CapnoZeroingView(
            modifier = Modifier.fillMaxWidth(),
            capnoZeroingState = viewModelState,
            hasCapnoZeroEnded = viewModelState == CapnoZeroingState.Ready,
            onCancel = { windowController.close() },
            onRetry = { viewModel.backToStart() },
            onStart = { viewModel.requestCapnoZero() },
            showInfoBottomSheet = { showInfoBottomSheet = true }
        )

        // The flag is remembered local state. Dismissing the sheet resets it to false.
        if (showInfoBottomSheet) {
            ModalBottomSheet(onDismissRequest = { showInfoBottomSheet = false }) { CapnographyInfo() }
        }
    }
}
