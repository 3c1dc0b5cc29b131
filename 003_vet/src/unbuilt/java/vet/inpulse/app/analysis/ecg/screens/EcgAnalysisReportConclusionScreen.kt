/*
 * Shows the report editing view for one ECG analysis. It binds the Koin-injected view model's
 * state flows to ReportAnalysisView and sends that view's callbacks back to the view model.
 * Picking a laudist or a phrase happens in dialogs that host their own Voyager navigators. Their
 * results come back through two event buses, filtered by analysisId, and each accepted result
 * closes the matching dialog. A subscription to the window manager records whether a
 * CommentsAndConclusionScreen window is open, so the button does not launch a second one.
 */
package vet.inpulse.app.analysis.ecg.screens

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
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.laudist_cant_be_empty
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.analysis.ecg.views.report.ReportAnalysisView
import vet.inpulse.app.analysis.ecg.views.report.components.AddOtherParameterTableView
import vet.inpulse.app.analysis.ecg.views.report.components.SelectFavoritesParametersTableView
import vet.inpulse.app.phrase_bank.screens.PhraseBankListScreen
import vet.inpulse.app.phrase_bank.screens.PhraseReceiver
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.utils.DialogScreenScaffold
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * analysisId is the single key here: it is the view model's injection parameter, the receiver id
 * handed to child screens, and the filter for incoming bus events.
 */
class EcgAnalysisReportConclusionScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {
        // Koin receives the analysis id as the factory parameter, so the view model is built for
        // this analysis.
        val viewModel = koinInject<EcgAnalysisReportConclusionViewModel> { parametersOf(analysisId) }
        // Both buses carry results for every receiver, not just this screen, which is why each
        // collector below checks the receiver id first.
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()
        val registrationEventBus = koinInject<RegistrationAppEventBus>()

        // Each collectAsState call recomposes the screen whenever its flow emits.
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val selectedParameters by viewModel.selectedReportParameters.collectAsState()
        val suggestedParametersToAnimate by viewModel.suggestedReportParametersToAnimate.collectAsState()
        val analysesNumbers by viewModel.analysesNumbers.collectAsState()
        val selectedAnalysis by viewModel.selectedAnalysis.collectAsState()
        val selectedAnalysisParameters by viewModel.selectedAnalysisParameters.collectAsState()
        val otherParametersTableSelectedAnalysis by viewModel.analysesParametersTableSelectedAnalysis.collectAsState()
        val otherParametersTableData by viewModel.analysesParametersTableData.collectAsState()
        val favoriteParametersTableData by viewModel.favoriteParametersTableData.collectAsState()
        val phraseBankList by viewModel.phraseBankList.collectAsState()
        val cardiologistId by viewModel.cardiologistId.collectAsState()
        val cardiologistName by viewModel.cardiologistName.collectAsState()

        val windowManager = LocalWindowManager.current
        // This flag is plain remember because the windows collector rebuilds it on every emission,
        // while the dialog flags use rememberSaveable so an open dialog survives state
        // restoration.
        val hasCommentsAndConclusionScreen = remember { mutableStateOf(false) }
        val openSelectLaudistDialog = rememberSaveable { mutableStateOf(false) }
        val openReportSelectFavoritesParametersTableDialog = rememberSaveable { mutableStateOf(false) }
        val openReportOtherParametersTableDialog = rememberSaveable { mutableStateOf(false) }
        val openConclusionPhraseBankDialog = rememberSaveable { mutableStateOf(false) }
        val openCommentsPhraseBankDialog = rememberSaveable { mutableStateOf(false) }

        // Events
        LaunchedEffect(viewModel) {
            // collectLatest cancels unfinished handling of an older event when a newer one
            // arrives, and the LaunchedEffect restarts collection only if a different view model
            // instance is injected.
            registrationEventBus.selectedVeterinarians.collectLatest {
                // Veterinarian selections made for some other analysis are ignored; a matching one
                // is stored as the laudist id and closes the selection dialog.
                if (it.receiver.id != analysisId) return@collectLatest
                viewModel.updateLaudistId(it.veterinarian.id)
                openSelectLaudistDialog.value = false
            }
        }
        LaunchedEffect(viewModel) {
            // Each phrase is passed whole to addPhrase, and its usage decides which dialog closes,
            // so a COMMENTS phrase leaves the conclusion dialog open.
            analysisEventBus.selectedPhrases.collectLatest {
                if (it.receiver.id != analysisId) return@collectLatest
                viewModel.addPhrase(it)
                when (it.receiver.usage) {
                    PhraseUsage.COMMENTS -> openCommentsPhraseBankDialog.value = false
                    PhraseUsage.CONCLUSION -> openConclusionPhraseBankDialog.value = false
                }
            }
        }
        // Tracks whether a comments and conclusion window is already open
        LaunchedEffect(windowManager) {
            // Every emission rescans the full window list, so closing the window elsewhere resets
            // the flag to false.
            windowManager.windows.collectLatest { windows ->
                hasCommentsAndConclusionScreen.value = windows.any { it.screen is CommentsAndConclusionScreen }
            }
        }

        // Only an ORGANIZATION analysis source lets the user change the laudist, and the error
        // text shows for as long as cardiologistId is null.
        ReportAnalysisView(
            modifier = Modifier,
            laudistChangeAccess = viewModel.analysisSource == EcgAnalysisSource.ORGANIZATION,
            laudistError = if (cardiologistId == null) ErrorMessage(stringResource(Res.string.laudist_cant_be_empty)) else null,

            comments = comments,
            conclusion = conclusion,
            selectedParameters = selectedParameters,
            suggestedParameterToAnimate = suggestedParametersToAnimate,
            analysesNumbers = analysesNumbers,
            selectedAnalysis = selectedAnalysis,
            selectedAnalysisParameters = selectedAnalysisParameters,
            phraseBankList = phraseBankList,
            cardiologistName = cardiologistName,

            addSuggestedReportParameter = viewModel::addSuggestedReportParameter,
            removeSuggestedReportParameterToAnimate = viewModel::removeSuggestedReportParameterToAnimate,
            onSelectReportParameter = viewModel::selectParameter,
            removeSelectedReportParameter = viewModel::removeParameter,
            selectFavoritesParameters = { openReportSelectFavoritesParametersTableDialog.value = true },
            changeLaudist = { openSelectLaudistDialog.value = true },
            removeLaudist = { viewModel.updateLaudistId(null) },
            changeSelectedAnalysis = viewModel::changeSelectedAnalysis,
            changeComments = viewModel::updateComments,
            moveSelectedReportParameter = viewModel::moveParameter,
            changeConclusion = viewModel::updateConclusion,
            selectOtherParameter = { openReportOtherParametersTableDialog.value = true },
            openPhraseBank = {
                when (it) {
                    // Each usage opens only its own phrase-bank dialog.
                    PhraseUsage.COMMENTS -> openCommentsPhraseBankDialog.value = true
                    PhraseUsage.CONCLUSION -> openConclusionPhraseBankDialog.value = true
                }
            },
            openCommentsAndConclusionWindow = {
                if (!hasCommentsAndConclusionScreen.value) {
                    // The window opens only while no CommentsAndConclusionScreen window is known
                    // to exist, and analysisId is passed for both constructor arguments.
                    windowManager.launchWindow(
                        CommentsAndConclusionScreen(analysisId, analysisId),
                        size = DpSize(500.dp, 390.dp),
                        alwaysOnTop = true
                    )
                }
            },
            changeToParallelModule = {
                viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
            }
        )

        // Each dialog is composed only while its flag is true, so setting the flag false from any
        // close path removes it.
        if (openSelectLaudistDialog.value) {
            DialogScreenScaffold(
                onClose = { openSelectLaudistDialog.value = false }
            ) {
                // The nested navigator starts at the veterinarian list with the current
                // cardiologistId and a RESPONSIBLE receiver tagged with analysisId. Once its stack
                // is empty (lastItemOrNull is null), the dialog closes instead of drawing an empty
                // screen.
                Navigator(VeterinarianListScreen(cardiologistId, VeterinarianReceiver(analysisId, VeterinarianType.RESPONSIBLE))) { navigator ->
                    if (navigator.lastItemOrNull == null) openSelectLaudistDialog.value = false
                    else CurrentScreen()
                }
            }
        }
        // Favorite parameters are chosen through selectFavouriteParameters. Only the close
        // callback or a dismiss request hides this dialog.
        if (openReportSelectFavoritesParametersTableDialog.value) {
            // Turning off the platform default width lets the favorites table use its own width.
            Dialog(
                onDismissRequest = { openReportSelectFavoritesParametersTableDialog.value = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                SelectFavoritesParametersTableView(
                    data = favoriteParametersTableData,
                    selectParameters = viewModel::selectFavouriteParameters,
                    onClose = { openReportSelectFavoritesParametersTableDialog.value = false }
                )
            }
        }
        // This dialog lets the user add one parameter from an analysis table other than the
        // suggested ones.
        if (openReportOtherParametersTableDialog.value) {
            // The platform default width applies only when analysesNumbers is empty; otherwise the
            // table sets its own width.
            Dialog(
                onDismissRequest = { openReportOtherParametersTableDialog.value = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = analysesNumbers.isEmpty()
                )
            ) {
                // A chosen parameter becomes an EcgReportParameter.V1.Complex built from its type
                // and value plus the chosen lead, goes to selectParameter, and closes the dialog.
                // Switching to the PARALLEL module also closes the dialog, while changing the
                // table's analysis keeps it open.
                AddOtherParameterTableView(
                    analysesNumbers = analysesNumbers,
                    selectedAnalysis = otherParametersTableSelectedAnalysis,
                    data = otherParametersTableData,
                    selectOtherParameter = { lead, parameter ->
                        viewModel.selectParameter(
                            EcgReportParameter.V1.Complex(
                                type = parameter.type,
                                value = parameter.value,
                                lead = lead
                            )
                        )
                        openReportOtherParametersTableDialog.value = false
                    },
                    changeSelectedAnalysis = viewModel::changeSelectedAnalysisParameters,
                    onClose = { openReportOtherParametersTableDialog.value = false },
                    changeToParallelModule = {
                        viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
                        openReportOtherParametersTableDialog.value = false
                    }
                )
            }
        }

        // Comments and conclusion each get their own phrase-bank dialog with its own navigator and
        // a receiver carrying that usage. The selectedPhrases collector above closes whichever
        // dialog the usage names.
        if (openCommentsPhraseBankDialog.value) {
            DialogScreenScaffold(
                onClose = { openCommentsPhraseBankDialog.value = false }
            ) {
                Navigator(PhraseBankListScreen(PhraseReceiver(analysisId, PhraseUsage.COMMENTS))) { navigator ->
                    if (navigator.lastItemOrNull == null) openCommentsPhraseBankDialog.value = false
                    else CurrentScreen()
                }
            }
        }
        // The conclusion dialog works like the comments one, but its receiver is tagged
        // CONCLUSION, so only conclusion phrases close it.
        if (openConclusionPhraseBankDialog.value) {
            DialogScreenScaffold(
                onClose = { openConclusionPhraseBankDialog.value = false }
            ) {
                Navigator(PhraseBankListScreen(PhraseReceiver(analysisId, PhraseUsage.CONCLUSION))) { navigator ->
                    if (navigator.lastItemOrNull == null) openConclusionPhraseBankDialog.value = false
                    else CurrentScreen()
                }
            }
        }
    }
}
