/*
 * Shows the conclusion step of an ECG analysis report as a Voyager screen: comments and conclusion
 * text, chosen report parameters, and the responsible veterinarian. Every field is read from a
 * view model resolved through Koin, and every user edit is passed back to it through its update
 * methods. Pickers for the veterinarian and for phrases open as dialogs, and their results return
 * on two event buses that a LaunchedEffect listens to, matched by this analysis's id. Two
 * parameter tables open as plain dialogs driven by saveable flags, and phrase text fields can be
 * opened as separate windows through the window manager.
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import vet.inpulse.app.registration.RegistrationAppEvent
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowSizeClass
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
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * analysisId is the one key of the screen: it is passed to the view model, used to filter
 * registration events, and set as the receiver id of every picker and detached window.
 */
class EcgAnalysisReportConclusionScreen(
    val analysisId: Uuid
) : Screen {

    @Composable
    override fun Content() {
        // parametersOf passes this analysis's id to the Koin definition, so the view model is
        // built for this analysis.
        val viewModel: EcgAnalysisReportConclusionViewModel = koinInject { parametersOf(analysisId) }
        val eventBus = koinInject<EcgAnalysisEventBus>()
        val registrationAppEventBus: RegistrationAppEventBus = koinInject()
        val windowManager = LocalWindowManager.current

        // Each collectAsState reads a StateFlow of the view model and recomposes this screen when
        // the value changes, so the view below always shows the latest state.
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()

        val selectedParameters by viewModel.selectedReportParameters.collectAsState()
        val suggestedParametersToAnimate by viewModel.suggestedReportParametersToAnimate.collectAsState()

        val analysesNumbers by viewModel.analysesNumbers.collectAsState()
        val selectedAnalysis by viewModel.selectedAnalysis.collectAsState()
        val selectedAnalysisParameters by viewModel.selectedAnalysisParameters.collectAsState()

        // These three values feed only the two table dialogs further down, not the main report
        // view.
        val analysesParametersTableSelectedAnalysis by viewModel.analysesParametersTableSelectedAnalysis.collectAsState()
        val analysesParametersTableData by viewModel.analysesParametersTableData.collectAsState()
        val favoriteParametersTableData by viewModel.favoriteParametersTableData.collectAsState()

        val phraseBankList by viewModel.phraseBankList.collectAsState()

        val cardiologistId by viewModel.cardiologistId.collectAsState()
        val cardiologistName by viewModel.cardiologistName.collectAsState()

        // rememberSaveable keeps the two dialog flags through configuration changes such as
        // rotation, so an open table dialog opens again afterwards.
        var openReportSelectFavoritesParametersTableDialog by rememberSaveable { mutableStateOf(false) }
        var openReportOtherParametersTableDialog by rememberSaveable { mutableStateOf(false) }

        // One controller per dialog; each is opened from a callback of the report view and closed
        // either by its dialog or by the event handlers in the LaunchedEffect.
        val selectLaudistDialogController = rememberDialogController()
        val commentsPhraseBankDialogController = rememberDialogController()
        val conclusionPhraseBankDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        val windowClass = LocalWindowSizeClass.currentOrThrow
        // A full-height dialog is used only on Android in landscape, where the screen is short;
        // everywhere else the dialog takes 70% of the height.
        val heightDialogFactor =
            if (NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE) 1.0f else 0.7f
        // The width call binds only to the else branch: a compact window gets a full-screen
        // dialog, while a wider one gets, for example, 600dp wide and 70% high in portrait, or
        // 600dp wide and full height on Android in landscape.
        val defaultDialogModifier =
            if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) Modifier.fillMaxSize() else Modifier.fillMaxHeight(heightDialogFactor)
                .width(600.dp)

        // The veterinarian field is shown only for analyses whose source is ORGANIZATION.
        val isAuthorizedVeterinarian = viewModel.analysisSource == EcgAnalysisSource.ORGANIZATION

        // Both collectors run in this effect's scope, so they are cancelled when the composable
        // leaves composition, and are restarted only if the view model instance changes.
        LaunchedEffect(viewModel) {
            launch {
                // The id passed here is the same analysisId set as the receiver id of the
                // veterinarian picker below, so a pick made in that picker arrives here.
                registrationAppEventBus.observeEvents(analysisId) { event ->
                    if (event !is RegistrationAppEvent.VeterinarianPicked) return@observeEvents
                    // RESPONSIBLE matches the type given to the VeterinarianReceiver of the picker
                    // dialog, so that is the only pick this screen acts on.
                    when (event.type) {
                        VeterinarianType.RESPONSIBLE -> {
                            selectLaudistDialogController.close()
                            // Store the picked id after closing the picker; clearing the field
                            // sends null through the same method.
                            viewModel.updateLaudistId(event.id)
                        }

                        // This screen only asks for the responsible veterinarian; other roles on
                        // the same bus belong to other receivers.
                        else -> Unit
                    }
                }
            }

            // Phrases picked for the comments or the conclusion go to their field and close
            // the matching phrase bank dialog.
            observeAnalysisEvents(
                analysisEventBus = eventBus,
                screen = this@EcgAnalysisReportConclusionScreen,
                viewModel = viewModel,
                commentsPhraseBankDialogController = commentsPhraseBankDialogController,
                conclusionPhraseBankDialogController = conclusionPhraseBankDialogController,
            )
        }

        // All values come from the collected states above, and all callbacks either call the view
        // model or flip local dialog state; the view itself holds no state of this screen. The
        // veterinarian error is set whenever cardiologistId is null.
        ReportAnalysisView(
            modifier = Modifier,
            comments = comments,
            conclusion = conclusion,

            selectedParameters = selectedParameters,
            suggestedParametersToAnimate = suggestedParametersToAnimate,

            analysesNumbers = analysesNumbers,
            selectedAnalysis = selectedAnalysis,
            selectedAnalysisParameters = selectedAnalysisParameters,

            matchPhrases = phraseBankList,
            cardiologistName = cardiologistName,

            shouldShowLaudist = isAuthorizedVeterinarian,
            laudistError = if (cardiologistId == null) ErrorMessage(stringResource(Res.string.laudist_cant_be_empty)) else null,
            onSelectAnalysisRequest = viewModel::updateSelectedAnalysis,
            onSelectParameterRequest = viewModel::selectParameter,
            onSelectAllSuggestedParametersRequest = viewModel::selectAllSuggestedParameters,
            onAddAllOtherParametersRequest = viewModel::addAllOtherParameters,
            onOpenSelectFavoritesDialogRequest = { openReportSelectFavoritesParametersTableDialog = true },
            onOpenLaudistPickerRequest = selectLaudistDialogController::open,
            onClearLaudistRequest = { viewModel.updateLaudistId(null) },
            onCommentsChanged = viewModel::updateComments,
            onConclusionChanged = viewModel::updateConclusion,
            onParameterChanged = viewModel::updateSelectedParameter,
            onRemoveParameterRequest = viewModel::removeSelectedParameter,
            onOpenOtherParametersTableRequest = { openReportOtherParametersTableDialog = true },
            onOpenPhraseBankRequest = { phraseListType ->
                when (phraseListType) {
                    // Each label opens its own phrase list dialog; any other label does nothing.
                    PhraseLabel.COMMENTS -> commentsPhraseBankDialogController.open()
                    PhraseLabel.CONCLUSION -> conclusionPhraseBankDialogController.open()
                    else -> Unit
                }
            },
            onDetachPhraseBankTextField = { phraseListType ->
                when (phraseListType) {
                    // Only the comments and conclusion fields can be detached; any other label
                    // does nothing.
                    PhraseLabel.COMMENTS,
                    PhraseLabel.CONCLUSION,
                        -> {
                        // Reuse an already open text field window for the same usage
                        val alreadyLaunchedWindow = windowManager.windows.value.firstOrNull {
                            // windows.value is read at click time, so the search sees the windows
                            // open at that moment.
                            val screen = it.screen
                            screen is PhraseBankTextFieldScreen && screen.usage == phraseListType
                        }
                        // At most one detached window per usage: a second request for the same
                        // field only brings the existing one forward.
                        if (alreadyLaunchedWindow != null) {
                            windowManager.bringToFront(alreadyLaunchedWindow.id)
                        } else {
                            // The window stays on top so it remains visible over the report while
                            // the user types. analysisId and receiverId both get this analysis's id.
                            windowManager.launchWindow(
                                screen = PhraseBankTextFieldScreen(
                                    analysisId = analysisId,
                                    receiverId = analysisId,
                                    usage = phraseListType,
                                ),
                                initialSize = DpSize(500.dp, 300.dp),
                                alwaysOnTop = true,
                            )
                        }
                    }

                    else -> Unit
                }
            },
            goToParallelViewRequest = { viewModel.changeToModule(EcgAnalysisModules.PARALLEL) },
        )

        // The dialog is in the composition only while the flag is true; dismissing it and pressing
        // back both reset the flag. usePlatformDefaultWidth is false so the table is not held to
        // the platform's dialog width.
        if (openReportSelectFavoritesParametersTableDialog) {
            Dialog(
                onDismissRequest = { openReportSelectFavoritesParametersTableDialog = false },
                content = {
                    SelectFavoritesParametersTableView(
                        tableData = favoriteParametersTableData,
                        onItemClicked = viewModel::updateSelectAnalysesFavoriteParameter,
                        onBackRequest = {
                            openReportSelectFavoritesParametersTableDialog = false
                        },
                    )
                },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                ),
            )
        }

        // Toggles extra parameters from the analyses table; the tapped item's lead, type and value
        // are wrapped into the same Complex parameter for both branches.
        if (openReportOtherParametersTableDialog) {
            Dialog(
                onDismissRequest = { openReportOtherParametersTableDialog = false },
                content = {
                    AddOtherParameterTableView(
                        analysesNumbers = analysesNumbers,
                        selectedAnalysis = analysesParametersTableSelectedAnalysis,
                        tableData = analysesParametersTableData,
                        onItemClicked = { lead, parameter ->
                            val reportParameter = EcgReportParameter.V1.Complex(
                                parameterType = parameter.type,
                                value = parameter.value,
                                lead = lead,
                            )

                            if (parameter.added) {
                                // An item already marked as added is removed from the report on a
                                // second tap.
                                viewModel.deselectParameter(reportParameter)
                            } else {
                                // An item not yet added is put into the report.
                                viewModel.selectParameter(reportParameter)
                            }
                        },
                        onSelectAnalysisRequest = viewModel::updateAnalysesParametersTableSelectedAnalysis,
                        onBackRequest = { openReportOtherParametersTableDialog = false },
                        goToParallelViewRequest = {
                            viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
                            openReportOtherParametersTableDialog = false
                        },
                    )
                },
                properties = DialogProperties(
                    usePlatformDefaultWidth = analysesNumbers.isEmpty(),
                )
            )
        }

        // The picker gets the current cardiologistId and reports back with type RESPONSIBLE under
        // this analysis's id, which the registration handler above matches.
        ScreenDialogWithController(
            controller = selectLaudistDialogController,
            screen = VeterinarianListScreen(
                selectedVeterinarianId = cardiologistId,
                receiver = VeterinarianReceiver(
                    id = analysisId,
                    type = VeterinarianType.RESPONSIBLE,
                )
            ),
            modifier = defaultDialogModifier,
        )

        // Phrase list for the comments field; its receiver carries this analysis's id and the
        // COMMENTS usage.
        ScreenDialogWithController(
            controller = commentsPhraseBankDialogController,
            screen = PhraseBankListScreen(
                receiver = PhraseReceiver(
                    receiverId = analysisId,
                    usage = PhraseLabel.COMMENTS,
                )
            ),
            modifier = defaultDialogModifier,
        )

        // Same as the comments dialog but with the CONCLUSION usage and its own controller, so the
        // two lists open and close apart from each other.
        ScreenDialogWithController(
            controller = conclusionPhraseBankDialogController,
            screen = PhraseBankListScreen(
                receiver = PhraseReceiver(
                    receiverId = analysisId,
                    usage = PhraseLabel.CONCLUSION,
                )
            ),
            modifier = defaultDialogModifier,
        )
    }
}
