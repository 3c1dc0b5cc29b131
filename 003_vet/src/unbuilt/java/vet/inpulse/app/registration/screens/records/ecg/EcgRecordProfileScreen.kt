/*
 * Shows one ECG record as a Voyager screen: it collects every piece of record state from
 * EcgRecordProfileViewModel's flows, passes the values and a set of callbacks to
 * EcgRecordProfileView, and draws dialogs on top according to local state flags. Acquisition,
 * analysis and PDF export first check hasChanges. While there are unsaved changes, they set a
 * pending marker that opens a save prompt, and the collector on the view model's saved flow runs
 * that action once the save completes. Species-dependent actions open a species picker when the
 * patient's species does not map to a known one. One-shot events from the view model become
 * snackbars or navigation inside a single LaunchedEffect.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toLowerCase
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.canceling_remote_report_request
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_report_delete_confirmation
import zalnenex.app.generated.resources.edit_ecg_record
import zalnenex.app.generated.resources.new_ecg_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.save_before_continue
import zalnenex.app.generated.resources.select_a_patient_to_request_report
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes
import io.github.alexzhirkevich.compottie.JsonString
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.requestors.RequestorListScreen
import vet.inpulse.app.registration.screens.responsibles.ResponsibleListScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.ecg.ConfirmCancelEcgRemoteReportRequestDialog
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Profile screen for one record. recordId keys both the screen and its view model. patientId, when
 * non-null, is applied to the record once on first composition. receiverId is only forwarded to
 * EcgAcquisitionScreen.
 */
class EcgRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
): RecordProfileScreen {
    /**
     * Built from recordId, so screens for two different records get different keys (for example
     * "EcgRecordProfileScreen+" followed by each id), while two screens for the same record get
     * equal keys.
     */
    override val key: String = "EcgRecordProfileScreen+" + recordId

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model per screen for as long as the screen stays in
        // the navigator, so the flows collected below keep their values across recompositions. The
        // view model receives only the record id; the patient is applied later in the
        // LaunchedEffect.
        val viewModel = rememberScreenModel {
            EcgRecordProfileViewModel(recordId)
        }

        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()

        val scope = rememberCoroutineScope()
        val uriHandler = LocalUriHandler.current

        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current
        // Collected so that canOpenChat is recomputed whenever a window opens or closes.
        val windows by windowManager.windows.collectAsState()

        val refCode by viewModel.refCode.collectAsState()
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
        val isDownloadable by viewModel.isDownloadable.collectAsState()

        val hasUnreadMessages by viewModel.hasUnreadMessages.collectAsState()

        val cancelingRemoteReportRequest by viewModel.cancelingRemoteReportRequest.collectAsState()
        val requestReportValidation by viewModel.requestReportValidationState.collectAsState()
        // Same flow as recordStartDate above; this copy is read only when the exported PDF file
        // name is built.
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()

        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()

        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()

        val syncError by viewModel.syncError.collectAsState()

        val isInAcquisition by viewModel.isCurrentlyAcquiring.collectAsState()

        val pdfExportState by viewModel.pdfExportState.collectAsState()

        // True while exportReportPdf is suspended. It is passed to the view so the view can
        // reflect that an export is in progress.
        var isSelectingPdfPath by remember {
            mutableStateOf(false)
        }

        // Null when there is no patient or the species does not map to a known one;
        // startAcquisition and startAnalysis open the species picker on null. Keyed on
        // selectedPatient, so a new derivedStateOf is built whenever the patient changes.
        val knownSpecies by remember(selectedPatient) {
            derivedStateOf {
                selectedPatient?.species?.toKnownSpecies()
            }
        }

        // True only when this record's entry in the progress map is Downloading or Preparing. A
        // missing entry or any other progress state gives false, which also re-enables the refresh
        // button.
        val isDownloadingRecordData by remember(downloadsProgresses) {
            derivedStateOf {
                when (downloadsProgresses[recordId]) {
                    is SyncDownloadProgress.Downloading -> true
                    is SyncDownloadProgress.Preparing -> true
                    else -> false
                }
            }
        }

        // Holds a string resource id rather than text; it is resolved with stringResource when the
        // top bar is configured.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) {
                    Res.string.edit_ecg_record
                } else {
                    Res.string.new_ecg_record
                }
            }
        }

        // Reads drawable/ecg.json from the generated resources and decodes it as text for the
        // animation shown in the acquisition banner.
        val recordingLottieData by rememberLottieComposition {
            LottieCompositionSpec.JsonString(
                Res.readBytes("drawable/ecg.json").decodeToString()
            )
        }
        // Int.MAX_VALUE iterations keep the animation looping for as long as the banner is
        // visible.
        val recordingLottieProgress = animateLottieCompositionAsState(
            composition = recordingLottieData,
            iterations = Int.MAX_VALUE
        )

        // Starts empty and is set when a remote report is opened. The page itself is loaded
        // through navigatorWebView.loadUrl, and the WebView shares this state object.
        var chatUrl by remember { mutableStateOf("") }
        val webViewState = rememberWebViewState(chatUrl)
        val navigatorWebView = rememberWebViewNavigator()

        // Joins the patient name and the species name after "Chat - ". For example, "Rex" and a
        // species named "DOG" give "Chat - Rex DOG". It also titles the report WebView dialog.
        val chatTitle = "Chat - " + "${selectedPatient?.name.orEmpty()} ${selectedPatient?.species?.name.orEmpty()}"
        // False while any open window already shows a ChatConversationScreen, so openChat opens at
        // most one chat window.
        val canOpenChat = remember(windows) {
            windows.none { it.screen is ChatConversationScreen }
        }

        var openWebView by remember { mutableStateOf(false) }

        // A non-null value opens the species picker and records which action waits for a species.
        // It is held with remember, so unlike the saveable flags below it does not survive state
        // restoration.
        var selectingKnownSpeciesFor by remember { mutableStateOf<SelectKnownSpeciesFor?>(null) }

        // Id of the local report waiting for delete confirmation; it is set together with
        // confirmLocalReportDeleteDialog.
        var localReportIdToDelete by rememberSaveable { mutableStateOf<Uuid?>(null) }
        // A non-null value opens the cancel-request dialog; the confirm callback reads this id
        // before clearing it.
        var remoteReportRequestIdToCancel by rememberSaveable { mutableStateOf<Uuid?>(null) }

        var confirmExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmLocalReportDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }

        // These three markers hold an action that waits for a save. Any set marker opens the
        // unsaved-changes prompt at the end of Content, and the saved collector consumes and
        // clears each one.
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        var idToConfirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var idToConfirmSaveBeforeStartAnalysisDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }

        // Resolved here because stringResource can only be called during composition, while
        // exportPdf builds the file name inside a coroutine.
        val recordString = stringResource(Res.string.ecg_record)

        // Shared by the top bar arrow and BackHandler. With unsaved changes it asks for
        // confirmation; otherwise it leaves the screen at once.
        fun onBack() {
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else {
                navigator.pop()
            }
        }

        // Without a known species the user has to pick one before the acquisition starts
        fun startAcquisition() {
            val species = knownSpecies
            if (species == null) {
                selectingKnownSpeciesFor = SelectKnownSpeciesFor.Acquisition
            } else {
                viewModel.startAcquisition(species)
            }
        }

        // Without a known species the user has to pick one before the analysis starts
        fun startAnalysis(reportId: Uuid) {
            val species = knownSpecies
            if (species == null) {
                selectingKnownSpeciesFor = SelectKnownSpeciesFor.Analysis(reportId)
            } else {
                viewModel.startAnalysis(reportId, species)
            }
        }

        // Runs in the composition's scope, so leaving the screen cancels a pending export.
        fun exportPdf(reportId: Uuid) {
            scope.launch {
                // The flag is raised before the suspending call and lowered in finally. It is
                // therefore cleared even when exportReportPdf throws or the coroutine is
                // cancelled.
                isSelectingPdfPath = true
                // Fields are joined with single spaces. For example, refCode "A12" and patient
                // "Rex" give "<record text> A12 Rex <record start>", where the start value is
                // interpolated through its toString.
                val fileName = "$recordString $refCode $patientName $selectedRecordStart"
                try {
                    viewModel.exportReportPdf(reportId, fileName, settings)
                } finally {
                    isSelectingPdfPath = false
                }
            }
        }

        // Does nothing when a chat window is already open; the new window is titled with
        // chatTitle.
        fun openChat(requestId: Uuid) {
            if (canOpenChat) {
                windowManager.open(ChatConversationScreen(requestId), chatTitle)
            }
        }

        // Keyed on the view model, so this runs once per view model and not on every
        // recomposition. The patient from the constructor is applied only the first time, before
        // the collectors start.
        // Each collector runs in its own child coroutine, so a long-running one does not block the
        // others. All of them are cancelled when the screen leaves composition.
        var initialPatientApplied by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(viewModel) {
            if (!initialPatientApplied) {
                initialPatientApplied = true
                // With no patientId, the record keeps whatever patient the view model loaded.
                patientId?.let {
                    viewModel.changePatient(it)
                }
            }
            launch {
                // Each error emitted by the view model is passed to the snackbar sender.
                viewModel.errors.collect {
                    snackbarSender.send(it)
                }
            }
            launch {
                // Once the record is saved, the action that was waiting for the save goes on
                viewModel.saved.collect {
                    // Other listeners on the event bus are notified before any waiting action
                    // resumes.
                    eventBus.notifyRecordSaved(recordId)
                    // The three markers are checked in this order: acquisition, then PDF export,
                    // then analysis. Each marker is cleared before its action runs, so a later
                    // save does not replay it. startAcquisition and startAnalysis can still stop
                    // at the species picker.
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        confirmSaveBeforeStartAcquisitionDialog = false
                        startAcquisition()
                    }
                    idToConfirmSaveBeforeExportPdfDialog?.let { id ->
                        idToConfirmSaveBeforeExportPdfDialog = null
                        exportPdf(id)
                    }
                    idToConfirmSaveBeforeStartAnalysisDialog?.let { id ->
                        idToConfirmSaveBeforeStartAnalysisDialog = null
                        startAnalysis(id)
                    }
                }
            }
            launch {
                // After the view model reports that the record is deleted, the screen is popped.
                viewModel.deleted.collect {
                    navigator.pop()
                }
            }
            launch {
                viewModel.acquisitionRequested.collect {
                    // Navigation to acquisition happens only when the view model emits this event;
                    // startAcquisition itself only asks the view model.
                    navigator.push(EcgAcquisitionScreen(recordId, receiverId))
                }
            }
        }

        // Back is intercepted only while there are unsaved changes; otherwise the navigator
        // handles it normally.
        BackHandler(hasChanges, ::onBack)

        // Reapplied on each recomposition, so the title and the enabled state of the buttons
        // follow isPersisted, isDownloadable, isDownloadingRecordData and hasChanges.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(onClick = { onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                if (isDownloadable) {
                    // Re-downloads the record data; the button is disabled while a download for
                    // this record is preparing or running.
                    IconButton(
                        onClick = { viewModel.downloadRecordData() },
                        enabled = !isDownloadingRecordData
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                }
                if (isPersisted) {
                    // Only a persisted record can be deleted, and only after the confirmation
                    // dialog below.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
                IconButton(onClick = { viewModel.save() }, enabled = hasChanges) {
                    // The surrounding save button is enabled only while hasChanges is true.
                    Icon(Icons.Default.Done, contentDescription = null)
                }
            }
        )

        Box(modifier = Modifier.fillMaxSize()) {
            Column {
                // The bar needs both a download in progress for this record and a non-empty
                // progress map.
                AnimatedContent(isDownloadingRecordData) { isDownloading ->
                    if (isDownloading && downloadsProgresses.isNotEmpty()) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
                // A bar is shown while the view model holds any PDF state for a report.
                AnimatedContent(reportsPdfStates) { states ->
                    if (states.isNotEmpty()) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
                // Banner with the looping ECG animation, shown while the view model reports an
                // ongoing acquisition.
                AnimatedVisibility(isInAcquisition) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = rememberLottiePainter(
                                composition = recordingLottieData,
                                progress = { recordingLottieProgress.progress }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp)
                        )
                        Text(stringResource(Res.string.acquisition_text))
                    }
                }

                // Arguments are positional, so their order must match EcgRecordProfileView's
                // parameter list. Swapping two lambdas of the same type would still compile.
                EcgRecordProfileView(
                    Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
                    stringsRepository.getDateAtTime(recordStartDate),
                    refCode,
                    patientName,
                    responsibleName,
                    requesterName,
                    establishmentName,
                    comments,
                    drugs,
                    remoteReports,
                    localReports,
                    isDownloadingRecordData,
                    downloadsProgresses,
                    canStartAnalysis,
                    requestReportValidation.isValid,
                    errorMessage(
                        canStartAnalysis && !requestReportValidation.isValid && requestReportValidation.patientEmpty,
                        Res.string.select_a_patient_to_request_report
                    ),
                    syncError,
                    hasUnreadMessages,
                    pdfExportState,
                    isSelectingPdfPath,
                    viewModel::changeRefCode,
                    {
                        val id = viewModel.id
                        // Opens the patient list with the current selection and the view model's
                        // id; the other list screens below follow the same pattern.
                        navigator.push(PatientListScreen(selectedPatient?.id, id))
                    },
                    {
                        // Clears the patient; the clear callbacks for responsible, requestor and
                        // establishment below work the same way.
                        viewModel.changePatient(null)
                    },
                    {
                        navigator.push(ResponsibleListScreen(selectedResponsible?.id, viewModel.id))
                    },
                    {
                        viewModel.changeResponsible(null)
                    },
                    {
                        navigator.push(RequestorListScreen(selectedRequester?.id, viewModel.id))
                    },
                    {
                        viewModel.changeRequestor(null)
                    },
                    {
                        navigator.push(EstablishmentListScreen(selectedEstablishment?.id, viewModel.id))
                    },
                    {
                        viewModel.changeEstablishment(null)
                    },
                    viewModel::changeComments,
                    viewModel::changeDrugs,
                    { report ->
                        chatUrl = report.reportUrl
                        // The URL is stored and loaded before the dialog is shown, so the WebView
                        // opens on the selected report.
                        navigatorWebView.loadUrl(report.reportUrl)
                        openWebView = true
                    },
                    { request ->
                        openChat(request.id)
                    },
                    uriHandler::openUri,
                    { request ->
                        remoteReportRequestIdToCancel = request.id
                    },
                    viewModel::requestRemoteReport,
                    { reportId ->
                        if (hasChanges) {
                            // With unsaved changes, only the marker is set; exportPdf runs after
                            // the save completes.
                            idToConfirmSaveBeforeExportPdfDialog = reportId
                        } else {
                            exportPdf(reportId)
                        }
                    },
                    { report ->
                        localReportIdToDelete = report.id
                        // Deletion waits for the confirmation dialog, which reads the stored id.
                        confirmLocalReportDeleteDialog = true
                    },
                    { report ->
                        if (hasChanges) {
                            // With unsaved changes, the analysis waits for the save, as the PDF
                            // export does.
                            idToConfirmSaveBeforeStartAnalysisDialog = report.id
                        } else {
                            startAnalysis(report.id)
                        }
                    }
                )

                // Visible only while canAcquire is true, and disabled while an acquisition is
                // already running.
                AnimatedVisibility(canAcquire) {
                    Button(
                        onClick = {
                            if (hasChanges) {
                                confirmSaveBeforeStartAcquisitionDialog = true
                            } else {
                                startAcquisition()
                            }
                        },
                        enabled = !isInAcquisition,
                        modifier = Modifier.fillMaxWidth().padding(16.dp)
                    ) {
                        Text(stringResource(Res.string.acquisition_text))
                    }
                }
            }

            // Drawn after the Column inside the same Box, so the spinner covers the content while
            // loading.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // A full-size overlay with a message covers the screen while a remote report request
            // is being cancelled.
            if (cancelingRemoteReportRequest) {
                SimpleLoadingView(
                    Modifier.fillMaxSize(),
                    stringResource(Res.string.canceling_remote_report_request)
                )
            }
        }

        // Dismiss requests are ignored, so only the close icon hides the dialog. Because
        // usePlatformDefaultWidth is false, the surface keeps its fixed 410 by 660 dp size.
        if (openWebView) {
            Dialog (
                onDismissRequest = {},
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(modifier = Modifier.width(410.dp).height(660.dp)) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(chatTitle, modifier = Modifier.weight(1f).padding(16.dp))
                            IconButton(onClick = { openWebView = false }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                        WebView(
                            state = webViewState,
                            modifier = Modifier.fillMaxSize(),
                            navigator = navigatorWebView
                        )
                    }
                }
            }
        }

        if (selectingKnownSpeciesFor != null) {
            // The null check on the line above makes the non-null assertion hold for this
            // composition.
            val target = selectingKnownSpeciesFor!!
            // The action label is lowercased with the current locale and inserted into the picker
            // prompt.
            val whatIsOpening = when (target) {
                SelectKnownSpeciesFor.Acquisition -> stringResource(Res.string.acquisition_text)
                is SelectKnownSpeciesFor.Analysis -> stringResource(Res.string.analysis_text)
            }
            SelectKnowSpeciesDialogView(
                stringResource(Res.string.select_species_to_start, whatIsOpening.toLowerCase(Locale.current)),
                {
                    // Dismissing clears the target without starting anything.
                    selectingKnownSpeciesFor = null
                },
                { species ->
                    when (val current = selectingKnownSpeciesFor) {
                        // The target is read again when a species is chosen; the null branch
                        // covers a target that was cleared in the meantime.
                        SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(species)
                        is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(current.reportId, species)
                        null -> Unit
                    }
                    selectingKnownSpeciesFor = null
                }
            )
        }

        if (confirmExamDeleteDialog) {
            // Confirming asks the view model to delete the record; the deleted collector then pops
            // the screen.
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = {
                    confirmExamDeleteDialog = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        confirmExamDeleteDialog = false
                        viewModel.delete()
                    }) {
                        Text(stringResource(Res.string.delete))
                    }
                }
            )
        }

        if (confirmLocalReportDeleteDialog) {
            // Confirming deletes the stored local report, if any, and then clears its id.
            ConfirmDialog(
                title = stringResource(Res.string.ecg_report_delete_confirmation),
                onDismissRequest = {
                    confirmLocalReportDeleteDialog = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        confirmLocalReportDeleteDialog = false
                        localReportIdToDelete?.let { viewModel.deleteLocalReport(it) }
                        localReportIdToDelete = null
                    }) {
                        Text(stringResource(Res.string.delete))
                    }
                }
            )
        }

        if (remoteReportRequestIdToCancel != null) {
            // The view model's minimum reason length is passed to the dialog, and the confirm
            // callback forwards the typed reason with the request id.
            ConfirmCancelEcgRemoteReportRequestDialog(
                viewModel.cancelReasonMinimumLength,
                {
                    remoteReportRequestIdToCancel = null
                },
                { reason ->
                    remoteReportRequestIdToCancel?.let { viewModel.cancelRemoteReportRequest(it, reason) }
                    // Cleared after the call, which also closes the dialog.
                    remoteReportRequestIdToCancel = null
                }
            )
        }

        // Asked only from onBack while there are unsaved changes.
        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                {
                    confirmDiscardChangesDialog = false
                },
                {
                    confirmDiscardChangesDialog = false
                    // Leaves the screen without saving.
                    navigator.pop()
                }
            )
        }

        // One prompt serves all three pending actions. Dismissing clears every marker. Save only
        // calls save and leaves the markers set, so the prompt stays open until the saved
        // collector clears them; if no save is emitted, the prompt stays open.
        if (idToConfirmSaveBeforeExportPdfDialog != null
            || idToConfirmSaveBeforeStartAnalysisDialog != null
            || confirmSaveBeforeStartAcquisitionDialog
        ) {
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    idToConfirmSaveBeforeExportPdfDialog = null
                    idToConfirmSaveBeforeStartAnalysisDialog = null
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.save() }) {
                        Text(stringResource(Res.string.save))
                    }
                },
                content = {
                    Text(stringResource(Res.string.save_before_continue))
                }
            )
        }
    }

}
