/*
 * Displays one ECG record for creating or editing it, and passes user actions to an
 * EcgRecordProfileViewModel built for the record id. Content turns the view model's flows into
 * Compose state and fills the shared top bar. It shows dialogs driven by saveable flags and
 * pending ids, and each dialog sends its outcome to the view model, the navigator or the settings.
 * One LaunchedEffect applies the initial patient, starts collectors for snackbar messages, bus
 * events and close requests, and only then loads the record. Private helpers and extension
 * functions repeat these steps over MutableState and State parameters, and top-level functions map
 * notifications and button states to display values.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.toLowerCase
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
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
import zalnenex.app.generated.resources.back
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_report_delete_confirmation
import zalnenex.app.generated.resources.edit_ecg_record
import zalnenex.app.generated.resources.new_ecg_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes
import io.github.alexzhirkevich.compottie.Compottie
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.ecg.EcgDataForExportState
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.ecg.ConfirmCancelEcgRemoteReportRequestDialog
import vet.inpulse.app.registration.views.records.ecg.EcgSegmentSelectDialog
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress.Downloading
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress.Preparing
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.uuid.Uuid
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import okio.Path
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordData
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.ui.draw.clip
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import zalnenex.app.generated.resources.in_acquisition_text
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Veterinarian
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.initializing
import zalnenex.app.generated.resources.no
import zalnenex.app.generated.resources.record
import zalnenex.app.generated.resources.remove_ecg_remote
import zalnenex.app.generated.resources.report_detail
import zalnenex.app.generated.resources.request_report
import zalnenex.app.generated.resources.save_before_exporting_pdf
import zalnenex.app.generated.resources.start_new_analysis
import zalnenex.app.generated.resources.yes
import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.open_current_acquisition
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.KnownSpecies
import androidx.compose.material3.Surface
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.getKoin
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.TelemedicineReportRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.unit.Dp
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.util.perPlatformExportJson
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.models.model.EcgLead
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.platform.UriHandler
import com.multiplatform.webview.web.WebViewNavigator
import zalnenex.app.generated.resources.canceling_remote_report_request
import zalnenex.app.generated.resources.select_a_patient_to_request_report
import kotlinx.datetime.Instant
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportValidation
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.core.models.model.PatientItem
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.koin.koinScreenModel
import com.multiplatform.webview.web.WebViewState
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.TopAppBar
import zalnenex.app.generated.resources.analysis_already_open
import zalnenex.app.generated.resources.already_downloaded
import zalnenex.app.generated.resources.build_pdf_success
import zalnenex.app.generated.resources.download_analysis_error
import zalnenex.app.generated.resources.download_success
import zalnenex.app.generated.resources.ecg_record_saved
import zalnenex.app.generated.resources.error_occurred_to_download_data
import zalnenex.app.generated.resources.export_json_success
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_delete_ecg_record
import zalnenex.app.generated.resources.failed_to_delete_local_report
import zalnenex.app.generated.resources.failed_to_export_json
import zalnenex.app.generated.resources.failed_to_export_json_no_data
import zalnenex.app.generated.resources.failed_to_load_analysis_ecg_streams
import zalnenex.app.generated.resources.failed_to_load_establishment
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_ecg_record
import zalnenex.app.generated.resources.local_report_deleted
import zalnenex.app.generated.resources.report_request_canceled_success
import zalnenex.app.generated.resources.report_request_failed_to_cancel
import org.jetbrains.compose.resources.getString

/**
 * Screen used to display the form to register a new ecg record or modify an existing one.
 */
@OptIn(InternalVoyagerApi::class)
data class EcgRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : RecordProfileScreen {
    /**
     * The key depends only on recordId, so two screens for the same record that differ in
     * patientId or receiverId get the same key. For example, record id X gives
     * "EcgRecordProfileScreen+X" in both cases.
     */
    override val key = "EcgRecordProfileScreen+${this.recordId}"

    @Composable
    override fun Content() {
        // rememberScreenModel runs this factory only when no model is stored yet for this screen,
        // so recompositions keep the same view model and its loaded state. The model is built from
        // recordId alone; patientId is applied later inside the LaunchedEffect.
        val viewModel = rememberScreenModel { EcgRecordProfileViewModel(id = recordId) }


        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        // Settings supply the last used JSON and PDF paths, whose directories are suggested when a
        // raw export is saved.
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val uriHandler = LocalUriHandler.current
        val navigator = LocalNavigator.currentOrThrow
        // Receives every snackbar message the view model emits, through the collector launched in
        // the effect below.
        val snackbarSender: AppSnackbarSender = LocalSnackbarSender.current
        val windowManager: WindowManager = LocalWindowManager.current

        val windows by windowManager.windows.collectAsState()
        // Each collectAsState turns a view-model flow into state read during composition, so a new
        // value recomposes only the parts that read it.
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
        val isDownloadable by viewModel.isDownloadable().collectAsState()
        val hasUnreadMessages by viewModel.hasUnreadMessages.collectAsState()
        val cancelingRemoteReportRequest by viewModel.cancelingRemoteReportRequest.collectAsState()
        val requestReportValidation by viewModel.requestReportValidationState.collectAsState()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()
        // isPersisted picks the title and decides whether the delete action is shown.
        val isPersisted by viewModel.isPersisted().collectAsState()
        // hasChanges gates the back handler, the top-bar back icon, the save icon and the start
        // buttons that ask to save first.
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring().collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        val newAnalysisButtonState by viewModel.newAnalysisButtonState.collectAsState()
        // Drives the segment selection dialog, which is shown while this state is Loading or
        // Loaded.
        val ecgDataForExport by viewModel.ecgDataForExport.collectAsState()
        viewModel.jsonExportState.collectAsState()

        // Uses plain remember, unlike the dialog flags below, so these path-selection flags go
        // back to false whenever the composition is recreated.
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        var isSelectingJsonPath by remember { mutableStateOf(false) }

        // Recomputed when the selected patient changes. A patient without a species, or no patient
        // at all, gives null. The start helpers below treat null as a request to pick a species
        // first.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // True only while this record's entry in the progress map is Downloading or Preparing. A
        // missing entry or any other progress kind gives false. Example: {recordId: Preparing}
        // gives true, and an empty map gives false.
        val isDownloadingRecordData by remember(downloadsProgresses) {
            derivedStateOf {
                downloadsProgresses[recordId].takeIf { it is Downloading || it is Preparing } != null
            }
        }
        // Chooses the title resource from persistence: a saved record shows edit_ecg_record, and a
        // record not yet persisted shows new_ecg_record.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_ecg_record
                else Res.string.new_ecg_record
            }
        }
        // Reads files/recordingAlt.json from the generated resources, decodes it as UTF-8 text and
        // parses it as a Lottie composition.
        val recordingLottieData by rememberLottieComposition {
            LottieCompositionSpec.JsonString(Res.readBytes("files/recordingAlt.json").decodeToString())
        }
        // Loops the recording animation without end instead of playing it once.
        val recordingLottieProgress = animateLottieCompositionAsState(
            recordingLottieData,
            iterations = Compottie.IterateForever
        )
        var chatUrl by remember { mutableStateOf("") }
        val webViewState = rememberWebViewState(chatUrl)
        val webViewNavigator = rememberWebViewNavigator()
        val chatTitle = "Chat - ${selectedPatient?.name ?: ""} ${selectedPatient?.species?.name}"
        // Recomputed when the window list changes. It is true only when no open window shows a
        // ChatConversationScreen.
        val canOpenChat =
            remember(windows) { windows.none { it.screen is ChatConversationScreen } }
        // Controls the full-screen chat dialog below. Only that dialog's back icon sets it to
        // false again.
        var openWebView by remember { mutableStateOf(false) }

        // Holds the reason a species is being chosen. Null hides the species dialog; otherwise the
        // value says whether an acquisition or an analysis starts once the user picks a species.
        var selectingKnownSpeciesFor by remember { mutableStateOf<SelectKnownSpeciesFor?>(null) }
        // These dialog flags and pending ids use rememberSaveable, so an open confirmation and the
        // id it acts on survive recreation such as a configuration change.
        var localReportIdToDelete by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var remoteReportRequestIdToCancel by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var confirmExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmLocalReportDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // A non-null id here, like the analysis id below or the acquisition flag above, opens the
        // unsaved-changes dialog at the end of Content.
        var idToConfirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var idToConfirmSaveBeforeStartAnalysisDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }
        // Remembered per button state. ButtonState.InProgress maps to IN_PROGRESS, and every other
        // state maps to IDLE.
        val buttonStatus = remember(newAnalysisButtonState) { newAnalysisButtonState.asButtonStatus() }

        // Starts at 0.dp until the BoxWithConstraints below stores the available width.
        var viewWidth by remember { mutableStateOf(0.dp) }
        // Resolved here because stringResource is composable and cannot be called inside the
        // coroutine that builds the export file name.
        val recordString = stringResource(Res.string.ecg_record)

        // Keyed on the view model, so this runs once per view model rather than on every
        // recomposition. The patient is applied before anything is launched, the first time only.
        // The collectors are launched before `load`, so snackbar messages and close requests sent
        // while loading already have a subscriber.
        var initialPatientApplied by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(viewModel) {
            // The flag is saveable, so after recreation the patient passed at navigation is not
            // applied again over a patient the user chose since. A null patientId leaves the
            // current patient untouched.
            if (!initialPatientApplied) {
                initialPatientApplied = true
                patientId?.let { viewModel.changePatient(it) }
            }

            // Each collector runs as a child coroutine of the effect, so all of them are cancelled
            // together when the view model key changes or the screen leaves composition.
            launch { viewModel.snackbarMessages.collect { snackbarSender.send(it) } }
            launch { eventBus.handle(viewModel) }
            // Each close request emitted by the view model pops one screen off the navigator.
            launch { viewModel.closeRequests.collect { navigator.pop() } }

            launch {
                viewModel.load(navigator)
            }
        }

        // Enabled only while there are unsaved changes. In that case system back opens the discard
        // dialog instead of leaving; otherwise back is handled by the navigator as usual.
        BackHandler(hasChanges) {
            confirmDiscardChangesDialog = true
        }

        // Publishes this screen's title, back icon and actions to the shared top bar. The back
        // icon follows the same rule as the back handler and asks before discarding only when
        // there are changes.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(onClick = {
                    if (hasChanges) confirmDiscardChangesDialog = true else navigator.pop()
                }) {
                    Icon(
                        painter = rememberVectorPainter(Icons.AutoMirrored.Rounded.KeyboardArrowLeft),
                        contentDescription = stringResource(Res.string.back)
                    )
                }
            },
            actions = {
                if (isDownloadingRecordData) {
                    // While this record downloads, a spinner replaces the download button.
                    // Example: progress Downloading shows the spinner. No entry plus a
                    // downloadable record shows the cloud icon. Any other entry, such as a
                    // finished or failed download, shows neither.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else if (isDownloadable && downloadsProgresses[recordId] == null) {
                    // Starts the download of this record's data. The icon disappears once the
                    // progress map gains an entry for this record.
                    IconButton(onClick = { viewModel.downloadRecordData() }) {
                        Icon(Icons.Rounded.CloudDownload, contentDescription = null)
                    }
                }
                IconButton(enabled = hasChanges, onClick = { viewModel.save() }) {
                    Icon(Icons.Rounded.Save, contentDescription = null)
                }
                if (isPersisted) {
                    // Shown only for a persisted record. The click only opens the confirmation
                    // dialog; deletion happens when the user confirms.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Rounded.Delete, contentDescription = null)
                    }
                }
            }
        )

        // Measures the full available size and copies its maximum width into viewWidth. It draws
        // no content of its own.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            viewWidth = maxWidth
        }

        if (openWebView) {
            // The empty dismiss handler stops outside taps and system back from closing the chat.
            // usePlatformDefaultWidth set to false lets the dialog use the full screen width.
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier.padding(8.dp, 8.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The only control that closes the chat dialog, because dismissal requests
                        // are ignored.
                        IconButton(onClick = { openWebView = false }) {
                            Icon(
                                painter = rememberVectorPainter(Icons.AutoMirrored.Rounded.KeyboardArrowLeft),
                                contentDescription = stringResource(Res.string.back)
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = chatTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    HorizontalDivider()
                    WebView(
                        state = webViewState,
                        navigator = webViewNavigator,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        // Shown while a purpose is pending, and its title names that purpose. Example: Acquisition
        // inserts the lowercased acquisition_text into select_species_to_start; any Analysis
        // purpose inserts analysis_text instead.
        if (selectingKnownSpeciesFor != null) {
            val sksf = selectingKnownSpeciesFor!!
            val whatIsOpening =
                if (sksf == SelectKnownSpeciesFor.Acquisition) stringResource(Res.string.acquisition_text) else stringResource(Res.string.analysis_text)
            // Lowercased with the current locale before being passed as the format argument of the
            // title string.
            val selectSpeciesText = stringResource(Res.string.select_species_to_start, whatIsOpening.toLowerCase(Locale.current))
            // Confirming passes the chosen species and the pending purpose to the view model, then
            // clears the purpose. Dismissing only clears it, so nothing starts.
            SelectKnowSpeciesDialogView(
                title = selectSpeciesText,
                onDismiss = { selectingKnownSpeciesFor = null },
                onConfirm = { known ->
                    selectingKnownSpeciesFor?.let { viewModel.changeSelectedPatientSpecies(known, it) }
                    selectingKnownSpeciesFor = null
                }
            )
        }

        // Confirming hides the dialog first and then calls delete. Dismissing only hides it.
        if (confirmExamDeleteDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmExamDeleteDialog = false
                        viewModel.delete()
                    }) {
                        Text(stringResource(Res.string.confirm))
                    }
                }
            )
        }

        // The report id is stored when the dialog opens. Confirming removes that report if an id
        // is set, then clears the id.
        if (confirmLocalReportDeleteDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.ecg_report_delete_confirmation),
                onDismissRequest = { confirmLocalReportDeleteDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmLocalReportDeleteDialog = false
                        localReportIdToDelete?.let { viewModel.removeReport(it) }
                        localReportIdToDelete = null
                    }) {
                        Text(stringResource(Res.string.confirm))
                    }
                }
            )
        }

        // Shown while a request id is pending. The view model's minimum reason length is passed to
        // the dialog. Confirming cancels that request with the typed reason and clears the id,
        // which also hides the dialog.
        if (remoteReportRequestIdToCancel != null) {
            val cancelReasonMinimumLength = viewModel.cancelReasonMinimumLength
            ConfirmCancelEcgRemoteReportRequestDialog(
                minimumLength = cancelReasonMinimumLength,
                onDismiss = { remoteReportRequestIdToCancel = null },
                onConfirm = { reason ->
                    remoteReportRequestIdToCancel?.let { viewModel.cancelRemoteReportRequest(it, reason) }
                    remoteReportRequestIdToCancel = null
                }
            )
        }

        // Confirming drops the unsaved changes by popping the screen without saving.
        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

        // The segment dialog is composed while export data is loading or loaded. Dismissing asks
        // the view model to clear the export.
        if (ecgDataForExport is EcgDataForExportState.Loading || ecgDataForExport is EcgDataForExportState.Loaded) {
            EcgSegmentSelectDialog(
                state = ecgDataForExport,
                onDismiss = { viewModel.clearExport() },
                onConfirm = { segments, selected ->
                    scope.launch {
                        val bytes: ByteArray
                        val filename: String

                        // The record start is formatted with this pattern and then converted to
                        // snake case before it goes into the default file name.
                        val start = selectedRecordStart.format("dd_MM_yyyy_HH_mm_ss")

                        // isSelectingJsonPath chooses the format. True builds a RAW_JSON name and
                        // JSON bytes; false builds a RAW_CSV name and CSV bytes. The flag is read
                        // when the coroutine runs, not when the dialog opened.
                        if (isSelectingJsonPath) {
                            val jsonDefaultName = generateEcgDefaultName(
                                refCode = refCode,
                                patientName = patientName,
                                recordStart = start.toSnakeCase(),
                                type = EcgFileType.RAW_JSON,
                                recordString = recordString
                            )

                            bytes = viewModel.exportEcgAsJson(segments, selected)
                            filename = jsonDefaultName
                        } else {
                            val csvDefaultName = generateEcgDefaultName(
                                refCode = refCode,
                                patientName = patientName,
                                recordStart = start.toSnakeCase(),
                                type = EcgFileType.RAW_CSV,
                                recordString = recordString
                            )

                            bytes = viewModel.exportEcgAsCsv(segments, selected)
                            filename = csvDefaultName
                        }

                        // The last used path is a file path; its directory is suggested for the new file
                        val directory = if (isSelectingJsonPath) {
                            // Example: a last path of docs/ecg/a.json suggests docs/ecg. A path
                            // with no slash is kept whole, because substringBeforeLast returns the
                            // input when the delimiter is missing. If no path was saved, the
                            // directory is null.
                            settings.getLastUsedJsonPath()?.substringBeforeLast('/')
                        } else {
                            settings.getLastUsedPdfPath()?.substringBeforeLast('/')
                        }
                        viewModel.saveExport(bytes, filename, directory)
                        // Resetting the flag after saving makes the next confirmed export take the
                        // CSV branch unless the flag is set again.
                        isSelectingJsonPath = false
                    }
                }
            )
        }

        // One unsaved-changes dialog serves three pending actions: PDF export, analysis start and
        // acquisition start. Dismissing clears all three. The save button calls save and leaves
        // them as they are.
        if (idToConfirmSaveBeforeExportPdfDialog != null || idToConfirmSaveBeforeStartAnalysisDialog != null || confirmSaveBeforeStartAcquisitionDialog) {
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
            )

        }
    }

    /**
     * Forwards the chosen segment index, lead set and destination path to the view model's JSON
     * export.
     */
    private fun exportJsonToPath(
        viewModel: EcgRecordProfileViewModel,
        data: EcgAnalysisRecordData,
        segmentIndex: Int,
        selectedLeads: Set<SignalDataCharComponentHeader>,
        path: Path
    ) {
        viewModel.exportEcgJson(data, segmentIndex, selectedLeads, path)
    }

/**
 * Forwards the record id and destination path to the view model's PDF export.
 */
private fun exportPdfToPath(viewModel: EcgRecordProfileViewModel, recordId: Uuid, path: Path) {
        viewModel.exportPdf(recordId, path)
    }

/**
 * Shows the error icon, with end padding, when this record's progress is Error. Any other
 * progress, or none, shows the download icon.
 */
@Composable
    private fun downloadStatusIcon(downloadsProgressesState: State<Map<Uuid, SyncDownloadProgress>>) {
        if (downloadsProgressesState.value[recordId] is SyncDownloadProgress.Error) {
            Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        } else {
            Icon(Icons.Default.Download, contentDescription = null)
        }
    }

@Composable
    private fun AnimatedVisibilityScope.downloadButton(
        viewModel: EcgRecordProfileViewModel,
        isDownloadingState: State<Boolean>,
        downloadsProgressesState: State<Map<Uuid, SyncDownloadProgress>>
    ) {
        // The method reference is remembered per view model, so the click lambda stays the same
        // object across recompositions.
        val onClick = remember(viewModel) { viewModel::downloadRecordData }
        // Disabled while downloading, so this button cannot start a second download of the record.
        IconButton(
            onClick = onClick,
            enabled = !isDownloadingState.value,
            content = { downloadStatusIcon(downloadsProgressesState) }
        )
    }

@Composable
    private fun AnimatedContentScope.deleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        isEnabled: Boolean
    ) {
        // Remembered per state holder. Clicking only opens the confirmation; the delete itself
        // runs when the user confirms.
        val onClick = remember(confirmExamDeleteDialog) {
            {
                confirmExamDeleteDialog.value = true
            }
        }
        IconButton(onClick = onClick, enabled = isEnabled) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }

/**
 * Finds the first window showing a RecordAcquisitionScreen for this record and brings it to the
 * front. If none matches, it returns without doing anything. Example: windows [chat, acquisition
 * of this record] bring the second one forward.
 */
private fun bringAcquisitionWindowToFront(windowManager: WindowManager, windowsState: State<List<WindowRef>>) {
        val wr = windowsState.value.firstOrNull {
            // A screen that is not an acquisition screen, or has no record reference, yields null
            // and counts as no match through the elvis false.
            it.screen
                .let { screen -> screen as? RecordAcquisitionScreen }
                ?.recordRef
                ?.recordId
                ?.equals(recordId)
                ?: false
        }
            ?: return
        windowManager.bringToFront(wr.id)
    }

/**
 * Centres a tooltip, described by the open_current_acquisition text, around the content that opens
 * the running acquisition.
 */
@Composable
    private fun AnimatedVisibilityScope.contentOpenAcquisitionTooltip(
        windows: State<Set<Window>?>,
        screen: EcgRecordProfileScreen,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            InpTooltipView(
                contentDescription = stringResource(Res.string.open_current_acquisition),
            ) {
                contentOpenAcquisitionTooltipContent(
                    windows = windows,
                    screen = screen,
                    windowManager = windowManager,
                    recordingLottieProgress = recordingLottieProgress,
                    recordingLottieData = recordingLottieData,
                )
            }
        }
    }

@Composable
    private fun AnimatedVisibilityScope.contentStartAcquisitionButton(
        hasChanges: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        knownSpecies: State<KnownSpecies?>,
        viewModel: EcgRecordProfileViewModel,
        isInAcquisition: State<Boolean>,
        hasData: State<Boolean>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    ) {
        // Enabled unless an acquisition is running, and drawn outlined when the record already has
        // data.
        StartAcquisitionButton(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            isEnabled = !contentIsInAcquisition(isInAcquisition),
            isOutlined = contentHasData(hasData),
            onClick = remember(
                hasChanges,
                confirmSaveBeforeStartAcquisitionDialog,
                knownSpecies,
                viewModel
            ) {
                {
                    // Unsaved changes first open the save confirmation. Without changes, the start
                    // is handed to contentStartAcquisition with the species state and the species
                    // selection holder.
                    if (contentHasChanges(hasChanges)) {
                        setContentConfirmSaveBeforeStartAcquisitionDialog(
                            state = confirmSaveBeforeStartAcquisitionDialog,
                            value = true,
                        )
                    } else contentStartAcquisition(
                        viewModel = viewModel,
                        knownSpecies = knownSpecies,
                        selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                    )
                }
            }
        )
    }

@Composable
    private fun AnimatedContentScope.contentAnalysisButtons(
        useColumn: Boolean,
        buttonStatus: ButtonStatus,
        hasChanges: State<Boolean>,
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
        knownSpecies: State<KnownSpecies?>,
        viewModel: EcgRecordProfileViewModel,
        requestReportValidation: State<ReportResponse.Access?>,
        isDownloadingRecordData: State<Int?>,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        startAnalysis: Boolean,
    ) {
        // Returns before composing anything when startAnalysis is false.
        if (!startAnalysis) return

        // Places the buttons in a column or a row depending on useColumn, centred and 8.dp apart.
        RowOrColumn(
            useColumn,
            alignment = HorizontalOrVerticalAlignment.Center,
            arrangement = Arrangement.spacedBy(8.dp),
        ) {
            contentAnalysisButtonsContent(
                buttonStatus = buttonStatus,
                hasChanges = hasChanges,
                idToConfirmSaveBeforeStartAnalysisDialog = idToConfirmSaveBeforeStartAnalysisDialog,
                knownSpecies = knownSpecies,
                viewModel = viewModel,
                requestReportValidation = requestReportValidation,
                isDownloadingRecordData = isDownloadingRecordData,
                selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                scope = this,
            )
        }
    }

private fun contentSpeciesSelected(
        viewModel: EcgRecordProfileViewModel,
        selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
        species: KnownSpecies,
    ) {
        // The pending purpose decides what starts with the chosen species. The purpose is cleared
        // afterwards in every case, including when none was pending. Example: Analysis carrying
        // report R starts the analysis of R with that species.
        when (val selectingFor = contentSelectingKnownSpecies(selectingKnownSpeciesFor)) {
            SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(species)
            is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(
                eventId = selectingFor.reportId,
                species = species,
            )
            null -> {}
        }
        setContentSelectingKnownSpecies(
            selectingKnownSpeciesFor = selectingKnownSpeciesFor,
            sksf = null,
        )
    }

// MARK: Confirmation dialogs

    private fun contentDeleteExam(
        viewModel: EcgRecordProfileViewModel,
        confirmExamDeleteDialog: MutableState<Boolean>,
    ) {
        // Hides the confirmation first and then asks the view model to delete the record.
        setContentConfirmExamDeleteDialog(
            state = confirmExamDeleteDialog,
            value = false,
        )
        viewModel.delete()
    }

private fun contentDeleteLocalReport(
        viewModel: EcgRecordProfileViewModel,
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<Uuid?>,
    ) {
        setContentConfirmLocalReportDeleteDialog(
            state = confirmLocalReportDeleteDialog,
            value = false,
        )
        // If no report id is pending, the elvis return leaves the function after the dialog is
        // hidden, so nothing is deleted.
        viewModel.deleteLocalReport(
            eventId = contentLocalReportIdToDelete(
                localReportIdToDelete = localReportIdToDelete,
            ) ?: return
        )
    }

private fun contentCancelRemoteReport(
        viewModel: EcgRecordProfileViewModel,
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        reason: String,
    ) {
        // The pending id must be set when this runs, or the !! throws a NullPointerException. The
        // id is cleared only after the cancel call.
        viewModel.cancelRemoteReportRequest(
            eventId = contentRemoteReportRequestIdToCancel(
                remoteReportRequestIdToCancel = remoteReportRequestIdToCancel,
            )!!,
            reason = reason,
        )
        setContentRemoteReportRequestIdToCancel(
            remoteReportRequestIdToCancel = remoteReportRequestIdToCancel,
            uuid = null,
        )
    }

private fun contentDiscardChanges(
        navigator: Navigator,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        // Hides the dialog, then leaves the screen without saving the changes.
        setContentConfirmDiscardChangesDialog(
            state = confirmDiscardChangesDialog,
            value = false,
        )
        navigator.pop()
    }

// Lays out the record details with their animated sections, the callbacks wired to the
    // view model, and the loading and cancelling overlays.
    @Composable
    private fun BoxWithConstraintsScope.ProfileContent(
        viewWidth: MutableState<Dp>,
        stringsRepository: StringsRepository,
        viewModel: EcgRecordProfileViewModel,
        uriHandler: UriHandler,
        navigator: Navigator,
        selectedPatient: State<PatientItem?>,
        selectedResponsible: State<*>,
        selectedRequester: State<*>,
        selectedEstablishment: State<*>,
        navigatorWebView: WebViewNavigator,
        windows: State<*>,
        windowManager: WindowManager,
        canOpenChat: Boolean,
        chatTitle: String,
        remoteReportRequestIdToCancel: MutableState<Uuid?>,
        hasChanges: State<Boolean>,
        idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
        settings: InpulseSettings,
        scope: CoroutineScope,
        recordString: String,
        refCode: State<String>,
        patientName: State<String>,
        selectedRecordStart: State<*>,
        confirmLocalReportDeleteDialog: MutableState<Boolean>,
        localReportIdToDelete: MutableState<Uuid?>,
        idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
        knownSpecies: State<*>,
        isDownloadingRecordData: State<Boolean>,
        downloadsProgresses: State<Map<Uuid, Float>>,
        reportsPdfStates: State<*>,
        isInAcquisition: State<Boolean>,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
        recordStartDate: State<Instant>,
        responsibleName: State<String>,
        requesterName: State<String>,
        establishmentName: State<String>,
        comments: State<String>,
        drugs: State<String>,
        remoteReports: State<List<TelemedicineReportRequest>>,
        localReports: State<List<EcgReportItem>>,
        canStartAnalysis: State<Boolean>,
        requestReportValidation: State<RequestReportValidation>,
        syncError: State<String?>,
        hasUnreadMessages: State<Boolean>,
        pdfExportState: State<Map<Uuid, *>>,
        isSelectingPdfPath: MutableState<Boolean>,
        chatUrl: MutableState<*>,
        openWebView: MutableState<Boolean>,
        selectingKnownSpeciesFor: MutableState<*>,
        canAcquire: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        hasData: State<Boolean>,
        buttonStatus: ButtonStatus,
        loading: State<Boolean>,
        cancelingRemoteReportRequest: State<Boolean>,
    ) {
        // Stores the measured width so the analysis buttons below can switch between a row and a
        // column.
        viewWidth.value = maxWidth
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Animates the progress area each time downloading starts or stops.
            AnimatedContent(isDownloadingRecordData.value) { isDownloading ->
                DownloadsProgress(downloadsProgresses, isDownloading)
            }
            // Animates the PDF export indicator whenever the map of report PDF states changes.
            AnimatedContent(reportsPdfStates.value) { pdfStates ->
                PdfExportIndicator(pdfStates)
            }
            // The recording indicator appears and disappears with isInAcquisition.
            AnimatedVisibility(isInAcquisition.value) {
                RecordingIndicator(windows, windowManager, recordingLottieProgress, recordingLottieData)
            }
            // Takes the remaining height through weight(1f). Column measures unweighted children
            // first, so the acquisition panel and analysis buttons below keep their size.
            EcgRecordProfileView(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
                dataDate = stringsRepository.getDateAtTime(recordStartDate.value),
                dataRefCode = refCode.value,
                dataPatientName = patientName.value,
                dataResponsibleName = responsibleName.value,
                dataRequesterName = requesterName.value,
                dataEstablishmentName = establishmentName.value,
                dataRecordNotes = comments.value,
                dataRecordDrugs = drugs.value,
                remoteReports = remoteReports.value,
                localReports = localReports.value,
                isDownloadingRecordData = isDownloadingRecordData.value,
                downloadsProgress = downloadsProgresses.value,
                canStartAnalysis = canStartAnalysis.value,
                startAnalysisErrorMessage =
                    (canStartAnalysis.value && !requestReportValidation.value.isValid() && requestReportValidation.value.patientEmpty).let {
                        // The flag is true only when analysis can start, the report-request
                        // validation fails and the patient is empty. Example: canStart true,
                        // invalid and patientEmpty true give true, while a missing patient with
                        // canStart false gives false. The flag and the message resource go to
                        // errorMessage.
                        errorMessage(
                            it,
                            Res.string.select_a_patient_to_request_report
                        )
                    },
                syncError = syncError.value,
                hasUnreadMessages = hasUnreadMessages.value,
                pdfExportState = pdfExportState.value,
                isSelectingPdfPath = isSelectingPdfPath.value,
                onSelectPdfPath = viewModel::selectPdfPath,
                onSelectPatient = remember(navigator, viewModel, selectedPatient) {
                    {
                        // Opens the patient list with the current patient preselected and this
                        // record's id.
                        navigator.push(
                            PatientListScreen(
                                selectedPatient.value?.id,
                                record = viewModel.id
                            )
                        )
                    }
                },
                onClearPatient = remember(viewModel) {
                    { viewModel.changePatient(patient = null) }
                },
                onSelectResponsible = remember(
                    navigator,
                    selectedResponsible,
                    viewModel
                ) {
                    { selectResponsible(navigator, viewModel, selectedResponsible) }
                },
                onClearResponsible = remember(viewModel) {
                    { viewModel.changeResponsible(null) }
                },
                onSelectRequester = remember(
                    navigator,
                    selectedRequester,
                    viewModel
                ) {
                    { selectRequester(navigator, viewModel, selectedRequester) }
                },
                onClearRequester = remember(viewModel) {
                    { viewModel.changeRequestor(null) }
                },
                onSelectEstablishment = remember(
                    navigator,
                    selectedEstablishment,
                    viewModel
                ) {
                    { selectEstablishment(navigator, viewModel, selectedEstablishment) }
                },
                onClearEstablishment = remember(viewModel) {
                    { viewModel.changeEstablishment(null) }
                },
                onCommentsChange = viewModel::changeComments,
                onDrugsChange = viewModel::changeDrugs,
                onOpenRemoteReport = remember(
                    uriHandler,
                    navigatorWebView,
                    windows,
                    windowManager,
                    canOpenChat,
                    chatTitle
                ) {
                    { report: TelemedicineReportRequest.Reported ->
                        openRemoteReport(uriHandler, navigatorWebView, windowManager, canOpenChat, chatTitle, chatUrl, openWebView, windows, report)
                    }
                },
                onRemoteReportRequested = remember(
                    windows,
                    windowManager,
                    canOpenChat,
                    chatTitle
                ) {
                    { request: TelemedicineReportRequest.Requested ->
                        openRequestedReport(windowManager, canOpenChat, chatTitle, windows, request)
                    }
                },
                onOpenUrl = uriHandler::openUri,
                onCancelRemoteReportRequest = remember(remoteReportRequestIdToCancel) {
                    { request: TelemedicineReportRequest.Requested -> remoteReportRequestIdToCancel.value = request.id }
                },
                onExportPdf = remember(
                    hasChanges,
                    idToConfirmSaveBeforeExportPdfDialog,
                    viewModel,
                    settings,
                    scope,
                    recordString,
                    refCode,
                    patientName,
                    selectedRecordStart
                ) {
                    { id: Uuid ->
                        exportPdf(hasChanges, idToConfirmSaveBeforeExportPdfDialog, viewModel, settings, scope, recordString, refCode, patientName, selectedRecordStart, isSelectingPdfPath, id)
                    }
                },
                onDeleteLocalReport = remember(
                    confirmLocalReportDeleteDialog,
                    localReportIdToDelete
                ) {
                    { report: EcgReportItem ->
                        confirmLocalReportDeleteDialog.value = true
                        // The id is stored together with opening the dialog, so the confirmation
                        // knows which report to remove.
                        localReportIdToDelete.value = report.id
                    }
                },
                onStartAnalysis = remember(
                    hasChanges,
                    idToConfirmSaveBeforeStartAnalysisDialog,
                    knownSpecies,
                    viewModel
                ) {
                    { report: EcgReportItem ->
                        startAnalysis(hasChanges, idToConfirmSaveBeforeStartAnalysisDialog, viewModel, knownSpecies, selectingKnownSpeciesFor, report)
                    }
                }
            )
            // The acquisition panel animates in and out with canAcquire.
            AnimatedVisibility(canAcquire.value) {
                StartAcquisitionPanel(
                    hasChanges,
                    confirmSaveBeforeStartAcquisitionDialog,
                    knownSpecies,
                    viewModel,
                    isInAcquisition,
                    hasData,
                    selectingKnownSpeciesFor
                )
            }
            // Below 460.dp the analysis buttons stack vertically. Example: 400.dp gives a column
            // and 600.dp a row. The width is the one stored at the top of this function.
            val useColumn = viewWidth.value < 460.dp
            // Centred horizontally and animated when canStartAnalysis changes.
            AnimatedContent(
                canStartAnalysis.value,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { canStart ->
                StartAnalysisButtons(useColumn, buttonStatus, hasChanges, idToConfirmSaveBeforeStartAnalysisDialog, knownSpecies, viewModel, requestReportValidation, isDownloadingRecordData, selectingKnownSpeciesFor, canStart)
            }
        }
        // Drawn after the Column in the same box scope, so the spinner covers the content while
        // loading.
        if (loading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // Also drawn on top while a remote report request is being cancelled, with its own
        // message.
        if (cancelingRemoteReportRequest.value) {
            SimpleLoadingView(
                modifier = Modifier.fillMaxSize(),
                text = stringResource(Res.string.canceling_remote_report_request)
            )
        }
    }

@Composable
    private fun WebViewSection(
        state: WebViewState,
        navigator: WebViewNavigator,
        chatTitle: String,
        openWebView: MutableState<Boolean>
    ) {
        // Back steps through the web view history when possible. The close button hides the chat
        // by clearing openWebView.
        InpWebView(
            modifier = Modifier.fillMaxSize(),
            state = state,
            navigator = navigator,
            topBarTitle = chatTitle,
            onBackButtonClicked = { if (navigator.canGoBack) navigator.navigateBack() },
            onCloseButtonClicked = { openWebView.value = false }
        )
    }

@Composable
    private fun ConfirmExamDeleteButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        viewModel: EcgRecordProfileViewModel
    ) {
        // Hides the dialog, then launches deleteExam in the screen model scope, whose lifetime
        // follows the screen model rather than this composable. Error container colours mark the
        // action as destructive.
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
        // Follows the same pattern for a local report: hide the dialog, then delete in the screen
        // model scope using the stored id.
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
        // Opens the chat through the view model's openChat.
        Button(
            onClick = viewModel::openChat,
            content = { ActionButtonLabel() }
        )
    }
}

/**
 * These extension properties read and write a MutableState's value under a descriptive name, so a
 * call site can write state.confirmExamDeleteDialog = true. They add no logic of their own.
 */
private var MutableState<Uuid?>.remoteReportRequestIdToCancel
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmExamDeleteDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmLocalReportDeleteDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmDiscardChangesDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmSaveBeforeStartAcquisitionDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Uuid?>.idToConfirmSaveBeforeExportPdfDialog
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Uuid?>.idToConfirmSaveBeforeStartAnalysisDialog
    get() = this.value
    set(value) { this.value = value }

/**
 * Holds the measured width that decides between the row and column layouts.
 */
private var MutableState<Dp>.viewWidth
    get() = this.value
    set(value) { this.value = value }

// Without a known species the user is asked to pick one before acquiring.
private fun EcgRecordProfileScreen.startAcquisition(
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>
) {
    val species = knownSpecies.knownSpecies
    if (species == null) {
        // Records the pending purpose. The species dialog finishes it with the chosen species.
        selectingKnownSpeciesFor.selectingKnownSpeciesFor = SelectKnownSpeciesFor.Acquisition
    } else {
        viewModel.startAcquisition(species)
    }
}

private fun EcgRecordProfileScreen.getPathToSaveJson(
    settings: InpulseSettings,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String>,
    patientName: State<String>,
    selectedRecordStart: State<Long?>,
    isSelectingJsonPath: MutableState<Boolean>,
    viewModel: EcgRecordProfileViewModel,
    segmentIndex: Int,
    data: EcgAnalysisRecordData,
    selectedLeads: Set<EcgLead>
) {
    // Leaves path choice to the platform export. The first lambda sets isSelectingJsonPath, the
    // second clears it, and the third passes the chosen path, segment index and leads to
    // onJsonPathChosen.
    settings.perPlatformExportJson(
        scope,
        recordString,
        refCode.refCode,
        patientName.patientName,
        selectedRecordStart.selectedRecordStart,
        { isSelectingJsonPath.isSelectingJsonPath = true },
        { isSelectingJsonPath.isSelectingJsonPath = false },
        { path -> onJsonPathChosen(viewModel, data, segmentIndex, selectedLeads, path) }
    )
}

private fun InpulseSettings.getPathToSavePdf(
    viewModel: EcgRecordProfileViewModel,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String>,
    patientName: State<String>,
    selectedRecordStart: State<Long?>,
    isSelectingPdfPath: MutableState<Boolean>,
    id: Uuid
) {
    // Without local or remote data, no picker opens. A NoData notification is emitted instead and
    // the function returns.
    if (viewModel.hasDataLocalOrRemote().not()) {
        viewModel.emitNotification(
            EcgRecordNotification.FailedToBuildPdf.NoData
        )
        return
    }

    // Uses the same three-lambda shape as the JSON export: set the PDF selecting flag, clear it,
    // and pass the chosen path with the report id to onPdfPathChosen.
    perPlatformExportPdf(
        scope,
        recordString,
        refCode.refCode,
        patientName.patientName,
        selectedRecordStart.selectedRecordStart,
        { isSelectingPdfPath.isSelectingPdfPath = true },
        { isSelectingPdfPath.isSelectingPdfPath = false },
        { path -> onPdfPathChosen(viewModel, id, path) },
    )
}

// Without a known species the user is asked to pick one before analysing.
private fun EcgRecordProfileScreen.startAnalysis(
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    id: Uuid
) {
    val species = knownSpecies.knownSpecies
    if (species == null) {
        // The report id is carried in Analysis(id), so the species dialog can later start the
        // analysis of that same report.
        selectingKnownSpeciesFor.selectingKnownSpeciesFor = SelectKnownSpeciesFor.Analysis(id)
    } else {
        viewModel.startAnalysis(id, species)
    }
}

private fun EcgRecordProfileScreen.onBackPressed(
    navigator: Navigator,
    hasChanges: State<Boolean>,
    confirmDiscardChangesDialog: MutableState<Boolean>
) {
    // Same rule as the top-bar back icon: with changes the user is asked before leaving; without
    // changes the screen pops at once.
    if (hasChanges.hasChanges) {
        confirmDiscardChangesDialog.confirmDiscardChangesDialog = true
    } else {
        navigator.pop()
    }
}

// Unsaved changes must be confirmed before an analysis is started.
private fun EcgRecordProfileScreen.openAnalysisRequest(
    hasChanges: State<Boolean>,
    idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
    viewModel: EcgRecordProfileViewModel,
    knownSpecies: State<KnownSpecies?>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    id: Uuid
) {
    if (hasChanges.hasChanges) {
        // The id is stored instead of starting, so the unsaved-changes dialog knows which analysis
        // is waiting.
        idToConfirmSaveBeforeStartAnalysisDialog.idToConfirmSaveBeforeStartAnalysisDialog = id
    } else {
        startAnalysis(
            viewModel = viewModel,
            knownSpecies = knownSpecies,
            selectingKnownSpeciesFor = selectingKnownSpeciesFor,
            id = id
        )
    }
}

@Composable
private fun EcgRecordProfileScreen.backButton(
    hasChanges: State<Boolean>,
    confirmDiscardChangesDialog: MutableState<Boolean>,
    navigator: Navigator
) {
    // Remembered with its three inputs as keys, so a new handler is built only when one of them
    // changes.
    val backClickHandler = remember(
        hasChanges, confirmDiscardChangesDialog, navigator
    ) {
        { onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog) }
    }

    IconButton(onClick = backClickHandler) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

@Composable
private fun RowScope.recordActions(
    viewModel: EcgRecordProfileViewModel,
    isDownloadable: State<Boolean>,
    isDownloadingRecordData: State<Boolean>,
    screen: EcgRecordProfileScreen,
    downloadsProgresses: State<Map<Uuid, Float>>,
    isPersisted: State<Boolean>,
    confirmExamDeleteDialog: MutableState<Boolean>,
    hasChanges: State<Boolean>
) {
    // The download control animates in only while the record is downloadable.
    AnimatedVisibility(
        visible = isDownloadable.isDownloadable
    ) {
        downloadProgressContent(
            viewModel = viewModel,
            isDownloadingRecordData = isDownloadingRecordData,
            screen = screen,
            downloadsProgresses = downloadsProgresses,
        )
    }

    // The delete control is animated whenever the persisted state changes.
    AnimatedContent(
        targetState = isPersisted.isPersisted
    ) { persisted ->
        examDeleteContent(
            confirmExamDeleteDialog = confirmExamDeleteDialog,
            isPersisted = persisted
        )
    }

    // Remembered per view model so the save click lambda stays stable. Example: a new record with
    // no edits can be saved, while a saved record can be saved again only after an edit.
    val onSaveClick = remember(viewModel) { viewModel::save }

    // Saving is possible for a new record or one with unsaved changes.
    IconButton(
        onClick = onSaveClick,
        enabled = isPersisted.isPersisted.not() || hasChanges.hasChanges
    ) {
        Icon(Icons.Default.Save, contentDescription = null)
    }
}

/**
 * Wraps a web view in a surface with a top app bar that holds a back-or-close button and the
 * title. The web view fills the rest of the space.
 */
@Composable
internal fun InpWebView(
    modifier: Modifier = Modifier,
    state: WebViewState,
    navigator: WebViewNavigator,
    topBarTitle: String,
    onBackButtonClicked: () -> Unit,
    onCloseButtonClicked: () -> Unit,
) {
    Surface(modifier) {
        Column {
            TopAppBar(
                title = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Navigate back inside the web view while possible, otherwise close it
                        val onBackClick = if (navigator.canGoBack) onBackButtonClicked else onCloseButtonClicked
                        // The icon matches the action: an arrow while there is history to go back
                        // to, a close cross otherwise.
                        val backButtonIcon = if (navigator.canGoBack) Icons.AutoMirrored.Filled.ArrowBack
                        else Icons.Default.Close
                        IconButton(
                            onClick = onBackClick
                        ) { Icon(imageVector = backButtonIcon, contentDescription = null) }
                        Text(topBarTitle)
                    }
                }
            )

            WebView(state = state, modifier = Modifier.fillMaxSize(), navigator = navigator)
        }
    }
}

/**
 * Maps each notification to its localized text. getString is a suspend function, so callers must
 * run in a coroutine. The when has no else branch, so every new notification type needs a branch
 * here before the code compiles.
 */
private suspend fun EcgRecordNotification.getMessage() = when (this) {
    EcgRecordNotification.FailedToDeleteRecord -> getString(Res.string.failed_to_delete_ecg_record)
    EcgRecordNotification.FailedToLoadEstablishment -> getString(Res.string.failed_to_load_establishment)
    EcgRecordNotification.FailedToLoadRecord -> getString(Res.string.failed_to_load_ecg_record)
    EcgRecordNotification.FailedToLoadReport -> getString(Res.string.failed_to_load_ecg_report)
    EcgRecordNotification.FailedToLoadVeterinarian -> getString(Res.string.failed_to_load_veterinarian)
    EcgRecordNotification.FailedToSaveRecord -> getString(Res.string.failed_to_save_ecg_record)
    EcgRecordNotification.RecordSaved -> getString(Res.string.ecg_record_saved)
    EcgRecordNotification.AnalysisAlreadyOpen -> getString(Res.string.analysis_already_open)
    EcgRecordNotification.DownloadDataError -> getString(Res.string.error_occurred_to_download_data)
    EcgRecordNotification.DownloadSuccess -> getString(Res.string.download_success)
    EcgRecordNotification.FailedToDeleteLocalReport -> getString(Res.string.failed_to_delete_local_report)
    EcgRecordNotification.LocalReportDeleted -> getString(Res.string.local_report_deleted)
    EcgRecordNotification.RecordDataNotAvailable -> getString(Res.string.failed_to_load_analysis_ecg_streams)
    EcgRecordNotification.RecordDataAlreadyDownloaded -> getString(Res.string.already_downloaded)
    EcgRecordNotification.DownloadAnalysisError -> getString(Res.string.download_analysis_error)
    EcgRecordNotification.BuildPdfSuccess -> getString(Res.string.build_pdf_success)
    EcgRecordNotification.FailedToCancelRemoteReportRequest -> getString(Res.string.report_request_failed_to_cancel)
    EcgRecordNotification.RemoteReportRequestCancelled -> getString(Res.string.report_request_canceled_success)
    // Reuses the text shown under the analysis buttons when the patient is missing.
    EcgRecordNotification.FailedToRequestReport.PatientNotSelected -> getString(Res.string.select_a_patient_to_request_report)
    // Shares its message with FailedToSaveRecord. The BuildFailed branch after it is matched with
    // is, so every BuildFailed value gets one message whatever it carries.
    EcgRecordNotification.FailedToRequestReport.SaveRecordFailed -> getString(Res.string.failed_to_save_ecg_record)
    is EcgRecordNotification.FailedToBuildPdf.BuildFailed -> getString(Res.string.failed_to_build_pdf)
    EcgRecordNotification.FailedToBuildPdf.NoData -> getString(Res.string.failed_to_build_ecg_pdf_no_data)
    EcgRecordNotification.ExportJsonSuccess -> getString(Res.string.export_json_success)
    EcgRecordNotification.FailedToExportJson -> getString(Res.string.failed_to_export_json)
    EcgRecordNotification.FailedToExportJsonNoData -> getString(Res.string.failed_to_export_json_no_data)
}

/**
 * Only InProgress counts as busy. Every other ButtonState maps to IDLE.
 */
fun ButtonState.asButtonStatus(): ButtonStatus = when (this is ButtonState.InProgress) {
    true -> ButtonStatus.IN_PROGRESS
    false -> ButtonStatus.IDLE
}
