/*
 * Shows the report-request flow for one ECG record as a Voyager screen. Content gets a screen
 * model bound to the record id, collects its state, sets the shared top bar's title and back
 * button, and hands the state plus the model's handlers to RequestReportView.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.material3.Icon
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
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
import zalnenex.app.generated.resources.request_report
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRequestReportViewModel
import vet.inpulse.app.registration.views.records.ecg.RequestReportView
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * The record id is kept only to build the screen model.
 */
class EcgRequestReportScreen(
    private val recordId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow

        // Voyager keeps this model for the screen, so the factory does not rerun on recomposition.
        val viewModel =
            rememberScreenModel { EcgRequestReportViewModel(recordId) }
        // Each new state emitted by the model recomposes the view below.
        val requestReportState by viewModel.requestReportState.collectAsState()

        val topBarState = LocalTopBarState.currentOrThrow
        topBarState.properties(title = stringResource(Res.string.request_report), navigationIcon = {
            IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        })

        // The complete button and the back icon both pop this screen off the navigator.
        RequestReportView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            requestReportState = requestReportState,
            onSelectTelemedicineCenterRequest = viewModel::selectTelemedicineCenter,
            onCheckoutConfirmRequest = viewModel::confirmCheckout,
            onTryAgainRequest = viewModel::tryAgain,
            onCompleteButtonRequest = { navigator.pop() },
        )
    }
}
