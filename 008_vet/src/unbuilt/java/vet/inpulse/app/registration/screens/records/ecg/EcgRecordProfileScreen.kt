/*
 * Shows and edits one ECG record, identified by recordId, as a Voyager screen. It feeds the
 * StateFlows of an EcgRecordProfileViewModel into EcgRecordProfileViewContent and sends user
 * actions back to the view model. Some actions have preconditions: a known species, saved changes,
 * or a chosen PDF path. These go through local helper functions that either act at once or set one
 * of several remembered dialog flags. The dialogs at the end of Content read those flags, and
 * confirming a dialog resumes the waiting action. One LaunchedEffect collects the app event bus
 * and the view model's notifications and events, and turns them into dialogs, snackbars,
 * navigation or further view model calls.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toLowerCase
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_report_delete_confirmation
import zalnenex.app.generated.resources.edit_ecg_record
import zalnenex.app.generated.resources.ic_delete
import zalnenex.app.generated.resources.ic_download
import zalnenex.app.generated.resources.new_ecg_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.ecg.ConfirmCancelEcgRemoteReportRequestDialog
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch

/**
 * Holds the record to show and an optional patientId. When patientId is given, it is applied once
 * as the record's patient at the first launch of the screen's effect.
 */
@OptIn(ExperimentalUuidApi::class)
class EcgRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
): RecordProfileScreen {
    /**
     * Voyager tells screens apart by this key. Because recordId is part of it, profile screens for
     * two different records get distinct keys, such as "EcgRecordProfileScreen+" followed by the
     * record's UUID, and so get distinct remembered screen models.
     */
    override val key: ScreenKey = "EcgRecordProfileScreen+$recordId"

    @Composable
    override fun Content() {
        // rememberScreenModel ties the view model to this screen's key, so it is created once and
        // survives recomposition instead of being rebuilt on every call to Content.
        val viewModel = rememberScreenModel {
            EcgRecordProfileViewModel(
                recordId = recordId
            )
        }

        // Dependencies come from Koin. The event bus delivers app-wide events such as finished PDF
        // builds, the settings are handed to the platform PDF export, and the strings repository
        // is passed to the content.
        val eventBus = koinInject<RegistrationAppEventBus>()
        val stringsRepository = koinInject<StringsRepository>()
        val settings = koinInject<InpulseSettings>()
        // This coroutine scope belongs to the composition and is cancelled when Content leaves it.
        // It is passed to perPlatformExportPdf for the path-selection work.
        val scope = androidx.compose.runtime.rememberCoroutineScope()

        val uriHandler = LocalUriHandler.current
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current
        // Open windows are observed so that canOpenChat below can be recomputed whenever a window
        // opens or closes.
        val windows by windowManager.windows.collectAsState()

        // collectAsState with no initial value reads a StateFlow, so each of these values is
        // current on first composition and triggers recomposition whenever the view model updates
        // it.
        val refCode by viewModel.refCode.collectAsState()
        // recordStartDate and selectedRecordStart below both read viewModel.selectedRecordStart.
        // One goes to the content as recordStartDate, the other as date and as the date for PDF
        // export.
        val recordStartDate by viewModel.selectedRecordStart.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val drugs by viewModel.drugs.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val requesterName by viewModel.requestorName.collectAsState()
        val establishmentName by viewModel.establishmentName.collectAsState()

        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        val selectedRequester by viewModel.selectedRequestor.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()

        val remoteReports by viewModel.remoteReports.collectAsState()
        val localReports by viewModel.localReports.collectAsState()

        val loading by viewModel.loading.collectAsState()
        val canStartAnalysis by viewModel.canStartAnalysis.collectAsState()
        val reportsPdfStates by viewModel.reportsPdfStates.collectAsState()
        val downloadsProgresses by viewModel.downloadsProgresses.collectAsState()
        // isDownloadable decides whether the top bar shows the download action at all.
        val isDownloadable by viewModel.isDownloadable().collectAsState()
        val hasUnreadMessages by viewModel.hasUnreadMessages.collectAsState()
        val cancelingRemoteReportRequest by viewModel.cancelingRemoteReportRequest.collectAsState()
        val requestReportValidation by viewModel.requestReportValidationState.collectAsState()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()
        // isPersisted selects the screen title and decides whether the delete action is offered.
        val isPersisted by viewModel.isPersisted().collectAsState()

        val hasChanges by viewModel.hasChanges.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()

        val hasData by viewModel.hasData.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring().collectAsState()

        val pdfExportState by viewModel.pdfExportState.collectAsState()
        val newAnalysisButtonState by viewModel.newAnalysisButtonState.collectAsState()

        // True only while the platform PDF path picker is open. It is toggled by the
        // perPlatformExportPdf callbacks and passed to the content.
        val isSelectingPdfPath = remember { mutableStateOf(false) }

        // Recomputed when the selected patient changes. It is null when there is no patient, the
        // patient has no species, or toKnownSpecies returns null. A null value makes the analysis
        // and acquisition helpers ask for a species first.
        val knownSpecies = remember(selectedPatient) {
            derivedStateOf {
                selectedPatient?.species?.toKnownSpecies()
            }
        }
        // True only while the downloadsProgresses entry for this recordId is Downloading or
        // Preparing. A missing entry yields null, which matches neither case, so the value is
        // false and the download button shows instead of the spinner.
        val isDownloadingRecordData = remember(downloadsProgresses) {
            derivedStateOf {
                downloadsProgresses[recordId].let {
                    it is SyncDownloadProgress.Downloading || it is SyncDownloadProgress.Preparing
                }
            }
        }

        // Persisted records show the edit title and new ones show the new-record title. The value
        // is recomputed only when isPersisted changes.
        val title = remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_ecg_record else Res.string.new_ecg_record
            }
        }

        // The recording animation is loaded once. With Int.MAX_VALUE iterations it keeps looping
        // for as long as it is shown, and both the composition and its progress go to the content.
        val recordingLottieData by rememberLottieComposition { recordingLottieSpec() }
        val recordingLottieProgress = animateLottieCompositionAsState(
            recordingLottieData,
            iterations = Int.MAX_VALUE
        )

        // Starts empty and is filled with the URL returned by openChat when the chat button is
        // pressed. The web view state below is built from its current value.
        val chatUrl = remember { mutableStateOf("") }

        val state = rememberWebViewState(chatUrl.value)
        val navigatorWebView = rememberWebViewNavigator()

        // For a selected patient named Rex whose species name is Dog, the title reads "Chat - Rex
        // Dog". The same title is used for the web chat dialog.
        val chatTitle = "Chat - ${selectedPatient?.name ?: ""} ${selectedPatient?.species?.name}"
        // Only one chat window may be open at a time
        val canOpenChat: Boolean = remember(windows) { windows.all { it.screen !is ChatConversationScreen } }

        // Controls whether the web chat dialog is shown. It is set only after openChat returns a
        // URL and is cleared by the dialog's close action.
        var openWebView = remember { mutableStateOf(false) }

        // Non-null while the species dialog is shown, and records which action waits for a
        // species. It is kept with plain remember, so unlike the rememberSaveable flags below it
        // is not restored after the activity or process is recreated.
        val selectingKnownSpeciesFor = remember { mutableStateOf<SelectKnownSpeciesFor?>(null) }
        // Set together with confirmLocalReportDeleteDialog by the content's delete callback. The
        // dialog's confirm action relies on this id being non-null.
        val localReportIdToDelete = rememberSaveable { mutableStateOf<Uuid?>(null) }
        // Doubles as the dialog flag: any non-null id shows the cancel-request dialog for that
        // remote report request.
        val remoteReportRequestIdToCancel = rememberSaveable { mutableStateOf<Uuid?>(null) }
        val confirmExamDeleteDialog = rememberSaveable { mutableStateOf(false) }
        val confirmLocalReportDeleteDialog = rememberSaveable { mutableStateOf(false) }
        val confirmDiscardChangesDialog = rememberSaveable { mutableStateOf(false) }
        val confirmSaveBeforeStartAcquisitionDialog = rememberSaveable { mutableStateOf(false) }
        // These two ids and the acquisition flag record which actions wait behind the
        // unsaved-changes prompt. More than one can be set at once, and a single confirmation runs
        // every one of them.
        val idToConfirmSaveBeforeExportPdfDialog = rememberSaveable { mutableStateOf<Uuid?>(null) }
        val idToConfirmSaveBeforeStartAnalysisDialog = rememberSaveable { mutableStateOf<Uuid?>(null) }

        // The button status is recomputed only when the view model's newAnalysisButtonState
        // changes.
        val buttonStatus = remember(newAnalysisButtonState) { newAnalysisButtonState.asButtonStatus() }
        // Starts at 0.dp and is passed to the content as mutable state, so the content can write
        // the measured width back.
        val viewWidth = remember { mutableStateOf(0.dp) }
        // The localized record-type label, used both on screen and as the record type for PDF
        // export.
        val recordString = stringResource(Res.string.ecg_record)

        // Reads knownSpecies at call time, so it uses the current patient. With no known species
        // it stores Analysis(id), and the species dialog later calls viewModel.startAnalysis with
        // the id and the chosen species.
        fun startAnalysis(id: Uuid) {
            val species = knownSpecies.value
            if (species == null) {
                selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.Analysis(id)
            } else {
                viewModel.startAnalysis(id, species)
            }
        }

        // Follows the same pattern as startAnalysis, using the Acquisition marker, which needs no
        // id.
        fun startAcquisition() {
            val species = knownSpecies.value
            if (species == null) {
                selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.Acquisition
            } else {
                viewModel.startAcquisition(species)
            }
        }

        // When the view model allows export, this hands the record label, ref code, patient name
        // and start date to perPlatformExportPdf. That call raises isSelectingPdfPath while the
        // path is being picked and calls exportPdf with this report id and the chosen path.
        fun getPathToSavePdf(id: Uuid) {
            if (viewModel.canExportPdf()) {
                perPlatformExportPdf(
                    settings = settings,
                    scope = scope,
                    recordTypeValue = recordString,
                    recordRef = refCode,
                    patientName = patientName,
                    date = selectedRecordStart,
                    onSelectingPdfPath = { isSelectingPdfPath.value = true },
                    onPdfPathSelected = { isSelectingPdfPath.value = false },
                    onPdfPathSelectedForCurrentRecord = { viewModel.exportPdf(id, it) }
                )
            } else {
                // This notification goes through viewModel.notifications, and the collector below
                // shows it as an error snackbar.
                viewModel.emitNotification(EcgRecordNotification.FailedToBuildPdf.NoData)
            }
        }

        // With unsaved changes this shows the discard dialog instead of leaving. The BackHandler
        // below is the only caller.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog.value = true
            } else {
                navigator.pop()
            }
        }

        // With unsaved changes the report id waits in the save prompt. Otherwise startAnalysis
        // runs at once and may still ask for a species.
        fun openAnalysisRequest(id: Uuid) {
            if (hasChanges) {
                idToConfirmSaveBeforeStartAnalysisDialog.value = id
            } else {
                startAnalysis(id)
            }
        }

        // Keyed on the view model, so the effect, and its three collectors, run once per view
        // model instance rather than on every recomposition. A given patientId is applied to the
        // record before collection starts, the first time only.
        val initialPatientApplied = rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(viewModel) {
            // The flag is rememberSaveable, so a screen restored after recreation does not call
            // changePatient again with the constructor's patientId.
            if (!initialPatientApplied.value) {
                initialPatientApplied.value = true
                patientId?.let { viewModel.changePatient(id = it) }
            }

            // Maps DownloadEcgReport to an available PDF state and FailedEcgPdfBuild to a failed
            // one. Every other event yields null and is ignored.
            launch { eventBus.events.collect { event ->

                val file =
                    when (event) {
                        is RegistrationAppEvent.DownloadEcgReport -> EcgReportPdfState.Available(event.fileInfo)
                        is RegistrationAppEvent.FailedEcgPdfBuild -> EcgReportPdfState.Failed
                        else -> null
                    }

                if (file != null) {
                    // A result for the report whose PDF the user asked for continues to path
                    // selection only when it is Available, and a Failed result for that report
                    // stops here. Results for other reports are registered so the list can show
                    // them. For example, if the user asked to export report A and Available(A)
                    // arrives, the path picker opens; if Available(B) arrives from another build,
                    // registerPdfState(B) is called.
                    if (viewModel.isGeneratePdfPendingForSelected(file.id)) {
                        if (file is EcgReportPdfState.Available) getPathToSavePdf(file.id)
                    } else {
                        viewModel.registerPdfState(file)
                    }
                }

            }}

            // Each FailedToBuildPdf variant, including the NoData case emitted by
            // getPathToSavePdf, becomes an error snackbar.
            launch { viewModel.notifications.collect {
                when (it) {
                    is EcgRecordNotification.FailedToBuildPdf -> {
                        snackbarSender.sendSnackbar(
                            AppSnackbar.Error.from(it)
                        )
                    }
                }
            } }

            launch {
                // Routes the view model's validation and perform events to the local helpers,
                // which apply the same unsaved-changes and species checks as the screen's own
                // buttons.
                viewModel.events.collect { event ->
                    when (event) {
                        is EcgRecordEvent.ValidateBeforeRequestReport -> {
                            // With unsaved changes the report id is parked for the save prompt.
                            // Otherwise PDF path selection starts at once.
                            if (viewModel.hasChanges.value) {
                                idToConfirmSaveBeforeExportPdfDialog.value = event.reportId
                            } else {
                                getPathToSavePdf(event.reportId)
                            }

                        }
                        is EcgRecordEvent.ValidateBeforeStartAnalysis -> openAnalysisRequest(event.reportId)
                        is EcgRecordEvent.ValidateBeforeStartAcquisition -> {
                            // Acquisition needs no id, so the deferral uses the boolean flag
                            // instead of an id field.
                            if (hasChanges) {
                                confirmSaveBeforeStartAcquisitionDialog.value = true
                            } else {
                                startAcquisition()
                            }
                        }

                        is EcgRecordEvent.PerformStartAnalysis -> {
                            // Skips the unsaved-changes check and goes straight to the species
                            // check, the same as startAnalysis.
                            val species = knownSpecies.value
                            if (species == null) {
                                selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.Analysis(event.reportId)
                            } else {
                                viewModel.startAnalysis(event.reportId, species)
                            }
                        }
                        is EcgRecordEvent.PerformStartAcquisition -> startAcquisition()

                        is EcgRecordEvent.StartAcquisition -> startAcquisition()

                        // Pops without the discard prompt, unlike the back button and system back.
                        EcgRecordEvent.Back -> navigator.pop()
                    }
                }
            }
        }

        // The handler is enabled only while hasChanges is true, so without changes system back
        // pops normally. While it is enabled, onBackPressed always opens the discard dialog.
        BackHandler(hasChanges) { onBackPressed() }

        // The shared top bar is configured on each composition: the title from the title state, a
        // back icon that repeats onBackPressed's rule, and the download and delete actions.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title.value),
            navigationIcon = {
                IconButton(
                    onClick = { if (hasChanges) {
                        confirmDiscardChangesDialog.value = true
                    } else {
                        navigator.pop()
                    }}
                ) { Icon(Icons.Default.ArrowBack, contentDescription = null) }
            },
            actions = {
                if (isDownloadable) {
                    // The spinner replaces the download button while record data is downloading,
                    // so no second download can be started from it.
                    if (isDownloadingRecordData.value) Loading()
                    else IconButton(
                        onClick = viewModel::downloadRecord
                    ) { Icon(painterResource(Res.drawable.ic_download), null) }
                }
                if (isPersisted) {
                    // Deleting is offered only for persisted records. It always asks for
                    // confirmation first.
                    IconButton(
                        onClick = {
                            if (hasChanges) {
                                confirmExamDeleteDialog.value = true
                            } else {
                                confirmExamDeleteDialog.value = true
                            }
                        }
                    ) {
                        // The delete icon is tinted with the theme's error color.
                        Icon(
                            painterResource(Res.drawable.ic_delete),
                            null,
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )

        // The content fills the screen and receives every state value and callback.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // navigateToChat and onMessageClick become null through takeIf when canOpenChat is
            // false, so the content receives no chat callback while a chat window is open.
            EcgRecordProfileViewContent(
                viewWidth = viewWidth,

                stringsRepository = stringsRepository,
                navigateToChat = { screen: Screen -> navigator.push(screen) }.takeIf { canOpenChat },

                selectedPatient = selectedPatient,

                patientName = patientName,
                onPatientNameChange = viewModel::setPatientName,

                selectedResponsible = selectedResponsible,
                selectedRequestor = selectedRequester,
                selectedEstablishment = selectedEstablishment,

                responsibleName = responsibleName,
                requestorName = requesterName,
                establishmentName = establishmentName,

                onOpenPatientResponsible = {
                    viewModel.openResponsible(it)?.let {
                        // When openResponsible returns null nothing is pushed. Otherwise the
                        // returned value opens the vet form.
                        navigator.push(RegistrationScreenFactory.vetForm(it, false))
                    }
                },
                onOpenRequestor = {
                    viewModel.openRequester(it)?.let {
                        navigator.push(RegistrationScreenFactory.vetForm(it, false))
                    }
                },
                onOpenEstablishment = {
                    viewModel.openEstablishment(it)?.let {
                        navigator.push(RegistrationScreenFactory.establishmentForm(it, false))
                    }
                },


                onMessageClick = viewModel::openChat.takeIf { canOpenChat },

                chatTitle = chatTitle,
                onChatButtonClicked = {
                    viewModel.openChat()?.let { url ->
                        chatUrl.value = url
                        // The web chat dialog opens only when openChat returns a URL, which is
                        // stored first so the web view state is built from it.
                        openWebView.value = true
                    }
                },

                onStartAnalysis = ::openAnalysisRequest,

                onOpenReportRequester = {
                    viewModel.openRequester(it.id)?.let {
                        navigator.push(RegistrationScreenFactory.vetForm(it, false))
                    }
                },

                onOpenReportEstablishment = {
                    viewModel.openEstablishment(it.id)?.let {
                        navigator.push(RegistrationScreenFactory.establishmentForm(it, false))
                    }
                },

                recordString = recordString,
                refCode = refCode,
                date = selectedRecordStart,
                isSelectingPdfPath = isSelectingPdfPath,

                onCancelRemoteReportRequest = viewModel::cancelRemoteReportRequest,
                delete = { item ->
                    localReportIdToDelete.value = item.id
                    confirmLocalReportDeleteDialog.value = true
                },

                cancelRemoteReportRequest = { remoteReportRequestIdToCancel.value = it.id },
                openLocalReport = {
                    try {
                        // An IllegalArgumentException from openLocalReport is caught, and the
                        // click then ends with no further action.
                        viewModel.openLocalReport(it)
                    } catch (e: IllegalArgumentException) { }
                },

                patient = selectedPatient,
                onDeletePatientAsset = viewModel::deletePatientAsset,

                loading = loading,
                drugs = drugs,
                comments = comments,

                // Analysis section
                canStartAnalysis = canStartAnalysis,
                onDismissError = {},

                // Telemedicine section
                telemedicineReports = remoteReports,

                // Local reports section
                localEcgReports = localReports,
                reportsPdfStates = reportsPdfStates,
                onClickReport = viewModel::openLocalReport,
                onClickReportAsFile = viewModel::registerPdfState,

                // Chat section
                unreadChatMessages = hasUnreadMessages,

                // Establishment section
                onOpenLinkedEstablishment = {
                    viewModel.openEstablishment(it)?.let {
                        navigator.push(RegistrationScreenFactory.establishmentForm(it, false))
                    }
                },
                onUnlinkEstablishment = {},

                hasData = hasData,
                syncError = syncError,
                recordingLottieProgress = recordingLottieProgress,
                recordingLottieData = recordingLottieData,
                canAcquire = canAcquire,
                pdfExportState = pdfExportState,

                onSave = viewModel::save,
                startAcquision = viewModel::onRecordingStartRequest,
                modifyRequest = viewModel::onModifyRequest,

                newAnalysisButtonState = buttonStatus,

                cancelingRemoteReportRequest = cancelingRemoteReportRequest,
                requestReportValidationState = requestReportValidation,

                recordStartDate = recordStartDate,
                onRecordStartChanged = viewModel::updateStartDate
            )
        }

        // The empty onDismissRequest keeps outside taps and back presses from closing the chat, so
        // only WebChatViewContent's onClose clears openWebView. Setting usePlatformDefaultWidth to
        // false lets the dialog grow past the platform's default width.
        if (openWebView.value) {
            Dialog(
                onDismissRequest = { },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                WebChatViewContent(
                    webViewState = state,
                    webViewNavigator = navigatorWebView,
                    chatTitle = chatTitle,
                    onClose = { openWebView.value = false }
                )
            }
        }

        // The prompt names the waiting action, acquisition or analysis, lowercased in the current
        // locale and inserted into the select-species text.
        if (selectingKnownSpeciesFor.value != null) {
            val whatIsOpening = when(selectingKnownSpeciesFor.value!!) {
                SelectKnownSpeciesFor.Acquisition -> stringResource(Res.string.acquisition_text)
                is SelectKnownSpeciesFor.Analysis -> stringResource(Res.string.analysis_text)
            }
            // Confirming starts the waiting action with the chosen species and then clears the
            // marker. Dismissing only clears it, so the action is dropped. The null branch covers
            // a marker that was cleared before the confirmation arrived.
            SelectKnowSpeciesDialogView(
                stringResource(Res.string.select_species_to_start, whatIsOpening.toLowerCase(Locale.current)),
                onConfirmed = {
                    when (val selected = selectingKnownSpeciesFor.value) {
                        SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(it)
                        is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(selected.reportId, it)
                        null -> {}
                    }
                    selectingKnownSpeciesFor.value = null
                },
                onDismissRequest = { selectingKnownSpeciesFor.value = null }
            )
        }

        // Confirming closes the dialog, then deletes the whole record through the view model.
        if (confirmExamDeleteDialog.value) {
            ConfirmDialog(
                message = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog.value = false },
                onConfirm = {
                    confirmExamDeleteDialog.value = false
                    viewModel.delete()
                }
            )
        }

        // The dialog flag is cleared before the delete call, and the id read here is the one the
        // delete callback stored together with the flag.
        if (confirmLocalReportDeleteDialog.value) {
            ConfirmDialog(
                message = stringResource(Res.string.ecg_report_delete_confirmation),
                onDismissRequest = { confirmLocalReportDeleteDialog.value = false },
                onConfirm = {
                    confirmLocalReportDeleteDialog.value = false
                    viewModel.deleteLocalReport(localId = localReportIdToDelete.value!!)
                }
            )
        }

        // The dialog is given the view model's minimum cancel-reason length. On confirm the id is
        // read before it is cleared; reversing these two steps would make the non-null assertion
        // fail.
        if (remoteReportRequestIdToCancel.value != null) {
            ConfirmCancelEcgRemoteReportRequestDialog(
                viewModel.cancelReasonMinimumLength,
                onDismiss = { remoteReportRequestIdToCancel.value = null },
                onConfirm = { reason ->
                    viewModel.cancelRemoteReportRequest(remoteReportRequestIdToCancel.value!!, reason)
                    remoteReportRequestIdToCancel.value = null
                }
            )
        }

        // Confirming closes the dialog and pops the screen without saving, so the unsaved changes
        // are dropped.
        if (confirmDiscardChangesDialog.value) {
            DiscardChangesDialog({ confirmDiscardChangesDialog.value = false }) {
                confirmDiscardChangesDialog.value = false
                navigator.pop()
            }
        }

        // Single save prompt shared by three pending actions (PDF export, analysis, acquisition).
        // Confirming saves, clears the three flags and runs the pending action. Dismissing clears
        // all three at once.
        if (idToConfirmSaveBeforeExportPdfDialog.value != null || idToConfirmSaveBeforeStartAnalysisDialog.value != null || confirmSaveBeforeStartAcquisitionDialog.value) {
            // On confirm the three pending values are copied to locals before they are cleared,
            // because clearing them first would lose which actions were waiting. The save call
            // comes before the actions resume. For example, if a PDF id A and the acquisition flag
            // are both set, confirming saves, opens the path picker for A, and then starts
            // acquisition.
            ConfirmDialog(
                message = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    idToConfirmSaveBeforeExportPdfDialog.value = null
                    idToConfirmSaveBeforeStartAnalysisDialog.value = null
                    confirmSaveBeforeStartAcquisitionDialog.value = false
                },
                onConfirm = {
                    viewModel.save()
                    val pdfId = idToConfirmSaveBeforeExportPdfDialog.value
                    val analysisId = idToConfirmSaveBeforeStartAnalysisDialog.value
                    val acquisition = confirmSaveBeforeStartAcquisitionDialog.value
                    idToConfirmSaveBeforeExportPdfDialog.value = null
                    idToConfirmSaveBeforeStartAnalysisDialog.value = null
                    confirmSaveBeforeStartAcquisitionDialog.value = false
                    pdfId?.let { getPathToSavePdf(it) }
                    analysisId?.let { startAnalysis(it) }
                    if (acquisition) startAcquisition()
                }
            )
        }
    }
}
