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
import io.github.alexzhirkevich.compottie.JsonString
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

/**
 * Screen used to display the form to register a new ecg record or modify an existing one.
 */
@OptIn(InternalVoyagerApi::class)
data class EcgRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    override val receiverId: Uuid?
) : RecordProfileScreen {
    /**
     * The key is built only from `recordId`, so two instances for the same record share a key even
     * if `patientId` or `receiverId` differ.
     */
    override val key = "EcgRecordProfileScreen+${this.recordId}"

    @Composable
    override fun Content() {
        // Created once per screen key and bound to this record's id.
        val viewModel = rememberScreenModel { EcgRecordProfileViewModel(recordId = recordId) }

        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val uriHandler = LocalUriHandler.current
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender: AppSnackbarSender = LocalSnackbarSender.current
        val windowManager: WindowManager = LocalWindowManager.current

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
        val isDownloadable by viewModel.isDownloadable().collectAsState()
        val hasUnreadMessages by viewModel.hasUnreadMessages.collectAsState()
        val cancelingRemoteReportRequest by viewModel.cancelingRemoteReportRequest.collectAsState()
        val requestReportValidation by viewModel.requestReportValidationState.collectAsState()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()
        val isPersisted by viewModel.isPersisted().collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring().collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        val newAnalysisButtonState by viewModel.newAnalysisButtonState.collectAsState()
        val ecgDataForExport by viewModel.ecgDataForExport.collectAsState()
        viewModel.jsonExportState.collectAsState()

        var isSelectingPdfPath by remember { mutableStateOf(false) }
        var isSelectingJsonPath by remember { mutableStateOf(false) }

        // Recomputed only when the selected patient changes. It is null when there is no patient
        // or no species.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        val isDownloadingRecordData by remember(downloadsProgresses) {
            derivedStateOf {
                // True only while this record's progress is `Downloading` or `Preparing`. A
                // missing entry or any other state counts as not downloading.
                downloadsProgresses[recordId].takeIf { it is Downloading || it is Preparing } != null
            }
        }
        // Switches from the new-record title to the edit title once the record is persisted.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_ecg_record
                else Res.string.new_ecg_record
            }
        }
        val recordingLottieData by rememberLottieComposition {
            // The animation JSON is read from bundled resources and decoded as UTF-8.
            LottieCompositionSpec.JsonString(Res.readBytes("files/recordingAlt.json").decodeToString())
        }
        // Loops forever while the composition stays on screen.
        val recordingLottieProgress = animateLottieCompositionAsState(
            recordingLottieData,
            iterations = Compottie.IterateForever
        )
        var chatUrl by remember { mutableStateOf("") }
        // The web view state is created from `chatUrl`, which starts empty.
        val webViewState = rememberWebViewState(chatUrl)
        val webViewNavigator = rememberWebViewNavigator()
        val chatTitle = "Chat - ${selectedPatient?.name ?: ""} ${selectedPatient?.species?.name}"
        // Chat can be opened only when no window already shows a `ChatConversationScreen`. This is
        // recomputed whenever the window list changes.
        val canOpenChat =
            remember(windows) { windows.none { it.screen is ChatConversationScreen } }
        var openWebView by remember { mutableStateOf(false) }

        var selectingKnownSpeciesFor by remember { mutableStateOf<SelectKnownSpeciesFor?>(null) }
        // Saveable, so a pending report deletion survives configuration changes.
        var localReportIdToDelete by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var remoteReportRequestIdToCancel by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var confirmExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmLocalReportDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // Saveable, so the pending "save before" targets survive configuration changes.
        var idToConfirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }
        var idToConfirmSaveBeforeStartAnalysisDialog by rememberSaveable { mutableStateOf<Uuid?>(null) }
        // Mapped again only when the view model's button state changes.
        val buttonStatus = remember(newAnalysisButtonState) { newAnalysisButtonState.asButtonStatus() }

        // Starts at 0.dp and is updated from the constraints box below.
        var viewWidth by remember { mutableStateOf(0.dp) }
        val recordString = stringResource(Res.string.ecg_record)

        // Keyed on the view model, so this runs once per view model rather than on every
        // recomposition. The patient is applied before anything is launched. The collectors are
        // launched before `load`, so snackbar messages and close requests sent while loading
        // already have a subscriber.
        LaunchedEffect(viewModel) {
            patientId?.let { viewModel.changePatient(it) }

            // Forwards each view model message to the app-wide snackbar.
            launch { viewModel.snackbarMessages.collect { snackbarSender.send(it) } }
            launch { eventBus.handle(viewModel) }
            // Every close request from the view model pops this screen.
            launch { viewModel.closeRequests.collect { navigator.pop() } }

            launch {
                viewModel.load(navigator)
            }
        }

        // Back is intercepted only while there are unsaved changes. Otherwise the default back
        // behaviour pops the screen.
        BackHandler(hasChanges) {
            confirmDiscardChangesDialog = true
        }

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
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else if (isDownloadable && downloadsProgresses[recordId] == null) {
                    IconButton(onClick = { viewModel.downloadRecordData() }) {
                        Icon(Icons.Rounded.CloudDownload, contentDescription = null)
                    }
                }
                IconButton(enabled = hasChanges, onClick = { viewModel.save() }) {
                    Icon(Icons.Rounded.Save, contentDescription = null)
                }
                if (isPersisted) {
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Rounded.Delete, contentDescription = null)
                    }
                }
            }
        )

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Records the available width from layout constraints. It is 0.dp until this box is
            // first measured.
            viewWidth = maxWidth
        }

        if (openWebView) {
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

        if (selectingKnownSpeciesFor != null) {
            // Copied to a local because a delegated state property cannot be smart-cast. It is
            // non-null here because of the check above.
            val sksf = selectingKnownSpeciesFor!!
            val whatIsOpening =
                if (sksf == SelectKnownSpeciesFor.Acquisition) stringResource(Res.string.acquisition_text) else stringResource(Res.string.analysis_text)
            // Lowercased with the current locale so the word reads naturally inside the sentence.
            val selectSpeciesText = stringResource(Res.string.select_species_to_start, whatIsOpening.toLowerCase(Locale.current))
            SelectKnowSpeciesDialogView(
                title = selectSpeciesText,
                onDismiss = { selectingKnownSpeciesFor = null },
                onConfirm = { known ->
                    selectingKnownSpeciesFor?.let { viewModel.changeSelectedPatientSpecies(known, it) }
                    selectingKnownSpeciesFor = null
                }
            )
        }

        if (confirmExamDeleteDialog) {
            ConfirmDialog(
                text = stringResource(Res.string.record_delete_confirmation),
                onDismiss = { confirmExamDeleteDialog = false },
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

        if (confirmLocalReportDeleteDialog) {
            ConfirmDialog(
                text = stringResource(Res.string.ecg_report_delete_confirmation),
                onDismiss = { confirmLocalReportDeleteDialog = false },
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

        // Shown while an id is pending. Dismissing clears the id, which closes the dialog.
        if (remoteReportRequestIdToCancel != null) {
            // The minimum reason length comes from the view model, so the dialog and the cancel
            // rule use the same value.
            val cancelReasonMinimumLength = viewModel.cancelReasonMinimumLength
            ConfirmCancelEcgRemoteReportRequestDialog(
                minimumLength = cancelReasonMinimumLength,
                onDismiss = { remoteReportRequestIdToCancel = null },
                onConfirm = { reason ->
                    remoteReportRequestIdToCancel?.let { viewModel.cancelRemoteReportRequest(it, reason) }
                }
            )
        }

        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

        // The dialog stays up for both `Loading` and `Loaded`. Any other export state hides it,
        // and `clearExport` is the dismiss path.
        if (ecgDataForExport is EcgDataForExportState.Loading || ecgDataForExport is EcgDataForExportState.Loaded) {
            EcgSegmentSelectDialog(
                state = ecgDataForExport,
                onDismiss = { viewModel.clearExport() },
                onConfirm = { segments, selected ->
                    scope.launch {
                        val bytes: ByteArray
                        val filename: String

                        // Day, month, year, hour, minute and second joined by underscores, which
                        // keeps separators out of the generated filename.
                        val start = selectedRecordStart.format("dd_MM_yyyy_HH_mm_ss")

                        // The same segment dialog produces JSON when this flag is set and CSV
                        // otherwise. Only the file type and the exporter differ.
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
                            // The last used JSON path is a file path, so for "/a/b/x.json" this
                            // gives "/a/b". A path without '/' is returned unchanged, and no saved
                            // path gives null.
                            settings.getLastUsedJsonPath()?.substringBeforeLast('/')
                        } else {
                            settings.getLastUsedPdfPath()?.substringBeforeLast('/')
                        }
                        viewModel.saveExport(bytes, filename, directory)
                        // Reset after each export, so the next export defaults to CSV unless the
                        // flag is set again.
                        isSelectingJsonPath = false
                    }
                }
            )
        }

        // One dialog serves three pending actions. Dismissing clears all three, so none of them
        // survives to reopen it.
        if (idToConfirmSaveBeforeExportPdfDialog != null || idToConfirmSaveBeforeStartAnalysisDialog != null || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                text = stringResource(Res.string.unsaved_changes),
                onDismiss = {
                    idToConfirmSaveBeforeExportPdfDialog = null
                    idToConfirmSaveBeforeStartAnalysisDialog = null
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.save() }) {
                        Text(stringResource(Res.string.save))
                    }
                },
                icon = {
                    Icon(Icons.Rounded.Warning, contentDescription = null)
                }
            )
        }
    }
}
