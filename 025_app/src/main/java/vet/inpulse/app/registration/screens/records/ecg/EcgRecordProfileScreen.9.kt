package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.koin.koinScreenModel
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState
import kotlinx.coroutines.launch
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class EcgRecordProfileScreen(val id: String) : RecordProfileScreen {

    /**
     * The record id is the screen key, so two screens for the same record share one key.
     */
    override val key: ScreenKey = id

    @Composable
    override fun Content() {
        val type = model(EcgConstants.EXAM_TYPE)
        // The screen model is tagged by exam type and receives both the record id and the type.
        val viewModel = koinScreenModel<EcgRecordProfileViewModel>(
            tag = type,
            arg = ScreenModelFlowArg(id = id, type = type)
        )
        val state by viewModel.state.collectAsState()
        val confirmExamDeleteDialog = retain { mutableStateOf(false) }
        val confirmLocalReportDeleteDialog = retain { mutableStateOf(false) }
        val localReportIdToDelete = retain { mutableStateOf<String?>(null) }
        val openWebView = retain { mutableStateOf(false) }
        // When the tracked web view state calls back, the web view overlay opens.
        val navigator = trackWebViewState(viewModel) { openWebView.value = true }

        Box(Modifier.fillMaxSize()) {
            // While the web view is open, the profile is made fully transparent and blurred rather
            // than removed, so it stays composed and keeps its state for when the web view closes.
            Box(
                Modifier
                    .fillMaxSize(1f)
                    .graphicsLayer(
                        alpha = if (openWebView.value) 0f else 1f,
                        renderEffect = if (openWebView.value) BlurEffect(48f, 48f, TileMode.Clamp) else null
                    )
            ) {
                RecordProfileContent(
                    state = state,
                    content = viewModel::content,
                    retry = { viewModel.load() },
                    viewModel = viewModel,
                    header = {
                        EcgRecordProfileHeader(
                            state = state,
                            reportId = viewModel.reportState?.id
                        )
                    },
                    confirmExamDeleteButton = {
                        ConfirmExamDeleteButton(
                            confirmExamDeleteDialog,
                            viewModel
                        )
                    },
                    confirmLocalReportDeleteButton = {
                        ConfirmLocalReportDeleteButton(
                            confirmLocalReportDeleteDialog,
                            localReportIdToDelete,
                            viewModel
                        )
                    },
                    actionButton = { ActionButton(viewModel) },
                    onNavigateBack = { viewModel.onNavigateBack() },
                )
                // The loading layer sits inside the blurred box, so it is hidden along with the
                // profile while the web view is open.
                if (viewModel.isLoadingLayer) LoadingFullscreenLayer()
            }

            AnimatedContent(
                modifier = Modifier.fillMaxSize(),
                targetState = openWebView.value,
                transitionSpec = {
                    targetState.spec()
                }
            ) {
                if (it) {
                    WebViewSection(
                        state = remember { navigator.createWebViewState() },
                        navigator = navigator,
                        chatTitle = viewModel.title,
                        openWebView = openWebView
                    )
                } else {
                    // This is an empty full-size placeholder, so the closing transition still has
                    // a target the same size as the web view.
                    Box(Modifier.fillMaxSize())
                }
            }
        }

    }

    @Composable
    private fun WebViewSection(
        state: WebViewState,
        navigator: WebViewNavigator,
        chatTitle: String,
        openWebView: MutableState<Boolean>
    ) {
        InpWebView(
            modifier = Modifier.fillMaxSize(),
            state = state,
            navigator = navigator,
            chatTitle = chatTitle,
            onNavigateBack = { if (navigator.canGoBack) navigator.navigateBack() },
            onClose = { openWebView.value = false }
        )
    }


    @Composable
    private fun ConfirmExamDeleteButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        viewModel: EcgRecordProfileViewModel
    ) {
        Button(
            onClick = {
                confirmExamDeleteDialog.value = false
                viewModel.screenModelScope.launch { viewModel.deleteExam() }
            },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
            content = { ConfirmExamDeleteLabel() }
        )
    }

    @Composable
    private fun ConfirmLocalReportDeleteButton(
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<String?>,
        viewModel: EcgRecordProfileViewModel
    ) {
        Button(
            onClick = {
                confirmLocalReportDeleteDialog.value = false
                viewModel.screenModelScope.launch { viewModel.deleteLocalReport(reportId = localReportIdToDelete.value ?: "") }
            },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
            content = { ConfirmLocalReportDeleteLabel() }
        )
    }

    @Composable
    private fun ActionButton(viewModel: EcgRecordProfileViewModel) {
        Button(
            onClick = viewModel::openChat,
            content = { ActionButtonLabel() }
        )
    }
}
