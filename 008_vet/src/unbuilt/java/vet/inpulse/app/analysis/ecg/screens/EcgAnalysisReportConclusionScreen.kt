/*
 * Shows the report conclusion step of an ECG analysis: it collects the view model's state flows
 * and passes them, together with callbacks, to ReportAnalysisView, and it manages the dialogs and
 * windows opened from that view. Two coroutines listen on the registration and analysis event
 * buses. A veterinarian selection keyed to this screen sets the laudist id and closes the
 * veterinarian list, a stopped report animation writes the report parameters back, and a chosen
 * phrase closes its phrase bank dialog. The two parameter tables are Compose Dialogs driven by
 * boolean flags, while the veterinarian list and the two phrase banks use dialog controllers drawn
 * at the end. A window-list watcher keeps at most one detached phrase text field window per usage.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.laudist_cant_be_empty

import kotlin.uuid.Uuid

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.report.EcgAnalysisFavoritesParametersTableDialogView
import vet.inpulse.app.analysis.ecg.views.report.OthersParametersTableDialogView
import vet.inpulse.app.analysis.ecg.views.report.ReportAnalysisView
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.shared.analysis.EcgAnalysisEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.localWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Voyager screen for one analysis. analysisId is the view model's Koin parameter, the entity id of
 * the veterinarian and phrase receivers, and the input for the key that incoming veterinarian
 * selections must match.
 */
class EcgAnalysisReportConclusionScreen(
    val analysisId: Uuid,
) : Screen {
    @Composable
    override fun Content() {
        // The view model is resolved with analysisId as its Koin parameter, and the flows below
        // are collected from it so the composable recomposes whenever one of them emits.
        val viewModel =
            koinInject<EcgAnalysisReportConclusionViewModel> { parametersOf(analysisId) }
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()
        val registrationEventBus = koinInject<RegistrationAppEventBus>()
        val windowManager = localWindowManager.current
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val selectedParameters by viewModel.selectedReportParameters.collectAsState()
        val suggestedParametersToAnimate by viewModel.suggestedReportParametersToAnimate.collectAsState()
        val analysesNumbers = viewModel.analysesNumbers.collectAsState()
        val selectedAnalysis by viewModel.selectedAnalysis.collectAsState()
        val selectedAnalysisParameters by viewModel.selectedAnalysisParameters.collectAsState()
        val otherParametersTableSelectedAnalysis =
            viewModel.analysesParametersTableSelectedAnalysis.collectAsState()
        val otherParametersTableData = viewModel.analysesParametersTableData.collectAsState()
        val favoriteParametersTableData = viewModel.favoriteParametersTableData.collectAsState()
        val phraseBankList by viewModel.phraseBankList.collectAsState()
        val cardiologistId = viewModel.cardiologistId.collectAsState()
        val cardiologistName = viewModel.cardiologistName.collectAsState()
        // Whether a phrase text field is already open in its own window
        val commentsPhraseBankTextFieldIsDetached = remember { mutableStateOf(false) }
        val conclusionPhraseBankTextFieldIsDetached = remember { mutableStateOf(false) }
        // Keyed on the windows flow itself, so the collector restarts only if that flow object
        // changes. Each emission rebuilds both flags from scratch, so closing a detached window
        // sets its flag back to false. For example, a window list with one
        // PhraseBankTextFieldScreen of usage CONCLUSION gives detachedUsages [CONCLUSION], so the
        // comments flag is false and the conclusion flag is true.
        LaunchedEffect(windowManager.windows) {
            windowManager.windows.collect { windows ->
                val detachedUsages =
                    windows.mapNotNull { (it.screen as? PhraseBankTextFieldScreen)?.usage }
                commentsPhraseBankTextFieldIsDetached.value = PhraseUsage.COMMENTS in detachedUsages
                conclusionPhraseBankTextFieldIsDetached.value = PhraseUsage.CONCLUSION in detachedUsages
            }
        }
        // rememberSaveable keeps these two dialog flags through saved-state restoration. The
        // detached flags use plain remember because they are recomputed from the window list
        // anyway.
        val openReportSelectFavoritesParametersTableDialog = rememberSaveable { mutableStateOf(false) }
        val openReportOtherParametersTableDialog = rememberSaveable { mutableStateOf(false) }
        // These controllers belong to the dialogs drawn by ScreenDialogWithController at the
        // bottom. View callbacks open them, and the event listeners below close them.
        val selectLaudistDialogController = rememberDialogController()
        val commentsPhraseBankDialogController = rememberDialogController()
        val conclusionPhraseBankDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = localWindowSizeClass.currentOrThrow
        // Android in landscape uses the full available height; any other platform or orientation
        // uses 70 percent. For example, 800 dp of available height gives a 560 dp dialog outside
        // Android landscape.
        val dialogHeightFraction =
            when {
                NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE -> 1.0f
                else -> 0.7f
            }
        // A compact width class fills the whole window, and wider classes get a fixed 600 dp width
        // with the height fraction above. All three controller dialogs share this modifier.
        val defaultDialogModifier =
            if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxHeight(dialogHeightFraction)
                    .width(600.dp)
            }
        // Keyed on the view model, so both collectors start once per view model and are cancelled
        // when the screen leaves composition. They run in separate launches because each collect
        // suspends while its flow stays active, and running them one after the other would keep
        // the second from starting.
        LaunchedEffect(viewModel) {
            launch {
                registrationEventBus.eventListeners.collect { event ->
                    when (event.data) {
                        is RegistrationAppEvent.VeterinarianSelected -> {
                            // A selection is accepted only when its instanceKey equals the key of
                            // a screen built with the same analysisId and its type is RESPONSIBLE.
                            // Any other key or type is ignored and leaves the dialog open.
                            when (event.data.instanceKey) {
                                EcgAnalysisReportConclusionScreen(
                                    analysisId
                                ).key ->
                                    if (event.data.type == VeterinarianType.RESPONSIBLE) {
                                        viewModel.updateLaudistId(event.data.veterinarianId)
                                        selectLaudistDialogController.close()
                                    }
                            }
                        }

                        else -> Unit
                    }
                }
            }
            launch {
                analysisEventBus.eventListener.collect { event ->
                    when (event) {
                        is EcgAnalysisEvent.AnimationStopped -> {
                            // Only animations of the REPORT module feed back into the selection,
                            // and their parameters are turned into a list before being handed to
                            // the view model.
                            if (event.module == EcgAnalysisModules.REPORT) {
                                viewModel.updateSelectedReportParameters(
                                    reportSelectedParameters = event.reportParameters.toList(),
                                )
                            }
                        }

                        is EcgAnalysisEvent.PhraseSelected -> {
                            // This handler does nothing with the phrase itself; it only closes the
                            // dialog whose usage matches the event.
                            when (event.usage) {
                                PhraseUsage.COMMENTS -> commentsPhraseBankDialogController.close()
                                PhraseUsage.CONCLUSION -> conclusionPhraseBankDialogController.close()
                            }
                        }

                        else -> Unit
                    }
                }
            }
        }
        // The view receives plain values plus callbacks that route edits to view model methods or
        // set the dialog and window state above. The laudist field is locked when the analysis
        // source is ORGANIZATION, and the field shows the cardiologist's name rather than the id.
        ReportAnalysisView(
            modifier = Modifier,
            comments = comments,
            conclusion = conclusion,
            selectedReportParameters = selectedParameters,
            suggestedReportParametersToAnimate = suggestedParametersToAnimate,
            textAnalysisNumbers = analysesNumbers.value,
            textAnalysisSelected = selectedAnalysis,
            textAnalysisParameters = selectedAnalysisParameters,
            phraseBankList = phraseBankList,
            isLaudistIdBlocked = viewModel.analysisSource == EcgAnalysisSource.ORGANIZATION,
            laudistId = cardiologistName.value,
            laudistIdError =
                if (cardiologistId.value == null) {
                    // The empty-laudist error depends only on the cardiologist id being null,
                    // regardless of what name the separate name flow holds.
                    ErrorMessage(stringResource(Res.string.laudist_cant_be_empty))
                } else {
                    null
                },
            onUpdateComments = viewModel::updateComments,
            onUpdateConclusionSelection = viewModel::updateConclusionSelection,
            onUpdateConclusionStatus = viewModel::updateConclusionStatus,
            onUpdateConclusion = viewModel::updateConclusion,
            onOpenFavoriteParametersDialog = {
                openReportSelectFavoritesParametersTableDialog.value = true
            },
            onOpenOtherParametersDialog = { selectLaudistDialogController.open() },
            onRemoveLaudistId = { viewModel.updateLaudistId(null) },
            onUpdateTextAnalysisParameter = viewModel::updateOthersParameter,
            onUpdateTextAnalysisParametersSelection = viewModel::updateOthersParametersSelection,
            onUpdateTextAnalysisNumberSelection = viewModel::updateOthersAnalysisSelection,
            onUpdateTextAnalysisNumberSelections = viewModel::updateOthersAnalysesSelections,
            onTextAnalysesParametersTableOpenDialog = {
                openReportOtherParametersTableDialog.value = true
            },
            onOpenPhraseBank = {
                when (it) {
                    // Each usage has its own phrase bank dialog, so comments and conclusion
                    // phrases are picked independently.
                    PhraseUsage.COMMENTS -> commentsPhraseBankDialogController.open()
                    PhraseUsage.CONCLUSION -> conclusionPhraseBankDialogController.open()
                }
            },
            onOpenPhraseBankTextField = {
                val isDetached =
                    when (it) {
                        PhraseUsage.COMMENTS ->
                            commentsPhraseBankTextFieldIsDetached.value

                        PhraseUsage.CONCLUSION ->
                            conclusionPhraseBankTextFieldIsDetached.value
                    }
                if (isDetached.not()) {
                    // A window is launched only when no detached text field exists for this usage,
                    // so repeated taps do not stack windows. The window is 500 by 300 dp, stays on
                    // top, and uses analysisId both as the analysis id and as the entity id.
                    windowManager.launchWindow(
                        PhraseBankTextFieldScreen(
                            analysisId = analysisId,
                            entityId = analysisId,
                            usage = it
                        ),
                        size = DpSize(width = 500.dp, height = 300.dp),
                        alwaysOnTop = true,
                    )
                }
            },
            onNavigateToParallelModule = {
                viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
            },
        )
        // A dismiss request from the dialog and the view's own close button clear the same flag.
        // Each checkbox toggle is forwarded with its row index, parameter and checked state.
        if (openReportSelectFavoritesParametersTableDialog.value) {
            Dialog(
                onDismissRequest = { openReportSelectFavoritesParametersTableDialog.value = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
            ) {
                EcgAnalysisFavoritesParametersTableDialogView(
                    tableData = favoriteParametersTableData.value,
                    onUpdate = { index, parameter, checked ->
                        viewModel.updateFavoritesAnalysisParameterSelection(
                            index,
                            parameter,
                            checked
                        )
                    },
                    onClose = { openReportSelectFavoritesParametersTableDialog.value = false },
                )
            }
        }
        if (openReportOtherParametersTableDialog.value) {
            // With no other analyses, the dialog keeps the platform default width; once analysis
            // numbers exist, it drops that limit so the table can use a wider layout.
            Dialog(
                onDismissRequest = { openReportOtherParametersTableDialog.value = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = analysesNumbers.value.isEmpty(),
                    ),
            ) {
                // The analysis selected in this table is a separate state from the one shown in
                // the main view and is changed only through
                // updateAnalysesParametersTableSelectedAnalysis.
                OthersParametersTableDialogView(
                    othersNumbers = analysesNumbers.value,
                    othersSelected = otherParametersTableSelectedAnalysis.value,
                    tableData = otherParametersTableData.value,
                    onUpdate = { index, parameter, checked ->
                        viewModel.updateOthersAnalysisParameterSelection(
                            index,
                            parameter,
                            checked
                        )
                    },
                    onUpdateSelection = { viewModel.updateAnalysesParametersTableSelectedAnalysis(it) },
                    onClose = {
                        openReportOtherParametersTableDialog.value = false
                    },
                )
            }
        }
        // The list preselects the current cardiologist id. Its receiver carries the RESPONSIBLE
        // type, which the registration listener requires before it updates the laudist.
        ScreenDialogWithController(
            controller = selectLaudistDialogController,
            screen =
                VeterinarianListScreen(
                    selectedVeterinarianId = cardiologistId.value,
                    veterinarianReceiver =
                        VeterinarianReceiver(
                            entityId = analysisId,
                            veterinarianType = VeterinarianType.RESPONSIBLE,
                        ),
                ),
            modifier = defaultDialogModifier,
        )
        // The two phrase bank dialogs differ only in the PhraseUsage given to their receiver, and
        // each one is tied to the controller of that usage.
        ScreenDialogWithController(
            commentsPhraseBankDialogController,
            PhraseBankListScreen(PhraseReceiver(analysisId, PhraseUsage.COMMENTS)),
            modifier = defaultDialogModifier,
        )
        ScreenDialogWithController(
            conclusionPhraseBankDialogController,
            PhraseBankListScreen(PhraseReceiver(analysisId, PhraseUsage.CONCLUSION)),
            modifier = defaultDialogModifier,
        )
    }
}
