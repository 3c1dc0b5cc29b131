/*
 * Shows and edits one non-invasive blood pressure record, and drives its acquisition, data
 * download and PDF export. State comes in through the view model's flows, collected at the top of
 * Content, and user actions go back out through its methods. One LaunchedEffect listens to three
 * event streams. Acquisition events restart an export or acquisition that was held back for a
 * save, snackbar events become messages, and navigation events pop the screen. Flags held with
 * rememberSaveable open the delete, species, discard and unsaved-changes dialogs. Some of these
 * flags are set by the screen's own buttons and others by incoming events.
 */
package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.*
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.records.ecg.asButtonStatus
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileEvent
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNavigationEvent
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileSnackbar
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.nbip.NibpRecordProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.views.PrimaryButtonContainer
import vet.inpulse.app.shared.views.SecondaryButtonContainer
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.normalize

/**
 * A Voyager screen for a single record. patientId, when given, is applied to the view model the
 * first time the effect runs. It is not read anywhere else in the screen.
 */
class NibpRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : RecordProfileScreen, KoinComponent {
    /**
     * The key includes recordId so that two screens for different records get different keys. This
     * keeps them apart in the navigator and in the screen-model store that rememberScreenModel
     * reads.
     */
    override val key: String = "NibpRecordProfileScreen+$recordId"

    @OptIn(ExperimentalUuidApi::class)
    @Composable
    override fun Content() {
        // rememberScreenModel ties this view model to the screen, so it survives recompositions of
        // Content instead of being rebuilt with each one.
        val viewModel = rememberScreenModel { NibpRecordProfileViewModel(recordId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val stringsRepository = koinInject<StringsRepository>()
        val settings = koinInject<InpulseSettings>()

        val coroutineScope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current
        // Every flow from here down is read through collectAsState. Each emission therefore
        // recomposes Content, and the local functions below always read the latest values.
        val windows by windowManager.windows.collectAsState()
        val refCode by viewModel.refCode.collectAsState()
        val drugsInCourse by viewModel.drugsInCourse.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val establishmentName by viewModel.establishmentName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()

        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()
        // The three result states and the measurements come from the view model's allCharts
        // holder. They are only handed to NibpRecordProfileView and are not interpreted here.
        val nibpSystolicResult by viewModel.allCharts.systolicResult.collectAsState()
        val nibpMeanResult by viewModel.allCharts.meanResult.collectAsState()
        val nibpDiastolicResult by viewModel.allCharts.diastolicResult.collectAsState()
        val nibpMeasurements by viewModel.allCharts.nibpMeasurements.collectAsState()
        val currentNibpChartMode by viewModel.allCharts.currentNibpChartMode.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val downloadProgress by viewModel.dataDownloadProgress.collectAsState()
        // isDownloadable, isCurrentlyAcquiring and isPersisted are functions that return flows.
        // They are called again on every recomposition before collectAsState subscribes.
        val isDownloadable by viewModel.isDownloadable().collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring().collectAsState()
        val isPersisted by viewModel.isPersisted().collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()

        // The species is null when no patient is selected or the patient has no species; otherwise
        // it is whatever toKnownSpecies maps it to. startAcquisition uses null to decide whether
        // it must ask the user for a species first.
        val knownSpecies by remember(selectedPatient) {
            derivedStateOf {
                selectedPatient?.species?.let(::toKnownSpecies)
            }
        }
        // Preparing and Downloading both count as "in progress". Any other progress state, such as
        // Downloaded, hides the progress card and lets the download button show again.
        val isDownloadingRecordData by remember(downloadProgress) {
            derivedStateOf {
                downloadProgress is SyncDownloadProgress.Downloading || downloadProgress is SyncDownloadProgress.Preparing
            }
        }
        // The recording animation is loaded once and its progress runs with iterations set to
        // Int.MAX_VALUE. The acquisition card can therefore loop it for as long as it stays
        // visible.
        val recordingLottieData = rememberLottieComposition { recordingLottieSpec() }
        val recordingLottieProgress =
            animateLottieCompositionAsState(recordingLottieData.value, iterations = Int.MAX_VALUE)

        // The title switches from the "new" to the "edit" string as soon as isPersisted turns
        // true, for example right after the first save.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_nibp_record else Res.string.new_nibp_record
            }
        }
        // These dialog flags use rememberSaveable, so an open dialog stays open when saved
        // instance state is restored. Each one is cleared only by its own dialog callbacks or by
        // the event handlers below.
        var openSelectKnownSpeciesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // This flag is true only while the platform path picker started by perPlatformExportPdf is
        // open. It keeps the export button disabled until the picker reports back.
        var isSelectingPdfPath by rememberSaveable { mutableStateOf(false) }
        // The PDF export state is mapped to a button status once per state change. The same status
        // drives both the button's look and the enable rule below.
        val buttonStatus = remember(pdfExportState) { pdfExportState.asButtonStatus() }
        // The button is enabled only when no export is running and no path picker is open. For
        // example, status IN_PROGRESS with the picker closed gives false, and any other status
        // with the picker closed gives true.
        val enableExportButton by remember(buttonStatus, isSelectingPdfPath) {
            derivedStateOf {
                buttonStatus != ButtonStatus.IN_PROGRESS && !isSelectingPdfPath
            }
        }

        // This string is resolved here in composition because getPathToSavePdf is a plain
        // function. It runs from click handlers and event collectors, where stringResource cannot
        // be called.
        val recordString = stringResource(Res.string.nibp_record)

        // This is shared by the top bar arrow and the system back handler. With unsaved changes it
        // only opens the discard dialog, and the discard dialog's confirm button is what actually
        // pops the screen.
        fun onBackPressed() {
            if (hasChanges)
                confirmDiscardChangesDialog = true
            else
                navigator.pop()
        }

        // With no known species, this opens the species dialog instead of starting. That dialog's
        // confirm passes the chosen species to viewModel.startAcquisition, so both paths end in
        // the same call.
        fun startAcquisition() {
            if (knownSpecies == null) {
                openSelectKnownSpeciesDialog = true
            } else {
                viewModel.startAcquisition(knownSpecies!!)
            }
        }

        // This first asks the view model whether a PDF can be built. If it can, it hands the
        // platform exporter the names it needs for the file plus two callbacks that bracket the
        // picker, and the chosen path goes on to viewModel.exportPdf.
        fun getPathToSavePdf() {
            if (viewModel.canExportPdf()) {
                perPlatformExportPdf(
                    settings = settings,
                    scope = coroutineScope,
                    recordString = recordString,
                    refCode = refCode,
                    patientName = patientName,
                    selectedRecordStart = selectedRecordStart,
                    onLaunchSelectRoutine = { isSelectingPdfPath = true },
                    onSelectedRoutine = { isSelectingPdfPath = false },
                    onReceiveSelectedPath = viewModel::exportPdf,
                )
            } else {
                // When there is nothing to export, no picker is opened. A NoData notification goes
                // to the view model instead, and any user feedback comes from there.
                viewModel.emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.NoData)
            }
        }

        // Keyed on the view model, so the patient change and the three collectors start once per
        // view model instance. They are cancelled when Content leaves composition.
        LaunchedEffect(viewModel) {
            // The patient passed to the constructor is applied here. When patientId is null, the
            // view model's own patient is left as it is.
            patientId?.let(viewModel::changePatient)

            // Resumes the action that was waiting for the record to be saved
            launch {
                // collectLatest cancels a handler that is still running when a newer event
                // arrives. The handlers here only set flags and start quick calls, so in practice
                // each event is handled in turn.
                viewModel.acquisitionEvents.collectLatest { event ->
                    when (event) {
                        NibpRecordProfileEvent.ReAcquisition -> viewModel.reAcquire()

                        // Both save-first flags are cleared before exporting. This closes the
                        // unsaved-changes dialog, whichever action opened it, and then runs the
                        // same export path as a click with no pending changes.
                        NibpRecordProfileEvent.ExportPdf -> {
                            confirmSaveBeforeExportPdfDialog = false
                            confirmSaveBeforeStartAcquisitionDialog = false
                            getPathToSavePdf()
                        }

                        // This follows the same path as a click with no pending changes, so a
                        // species prompt can still appear after the save. Both dialog flags are
                        // then cleared so the unsaved-changes dialog closes.
                        NibpRecordProfileEvent.StartAcquisition -> {
                            startAcquisition()
                            confirmSaveBeforeStartAcquisitionDialog = false
                            confirmSaveBeforeExportPdfDialog = false
                        }

                        else -> Unit
                    }
                }
            }

            launch {
                // If no snackbar sender is provided in this composition, events are still
                // collected but dropped. Because of collectLatest, a new event cancels a send that
                // is still suspended and shows the newer message instead.
                viewModel.snackbarEvents.collectLatest { event ->
                    if (snackbarSender != null) {
                        when (event) {
                            is NibpRecordProfileSnackbar.FailedToSaveBeforeExportPdf -> {
                                snackbarSender.send(
                                    message = getString(Res.string.error_on_save_before_export_pdf),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            NibpRecordProfileSnackbar.FailedToSaveBeforeStartAcquisition -> {
                                snackbarSender.send(
                                    message = getString(Res.string.error_on_save_before_acquisition),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            is NibpRecordProfileSnackbar.FailedToBuildPdf -> {
                                // The message is built in two steps. The reason's own string
                                // resource is resolved first and then inserted as the argument of
                                // the general "failed to build PDF" text. Export failures below
                                // use the cause the same way.
                                snackbarSender.send(
                                    message = getString(
                                        Res.string.failed_to_build_pdf,
                                        getString(event.reason.stringResource)
                                    ),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            is NibpRecordProfileSnackbar.FailedToExportPdf -> {
                                snackbarSender.send(
                                    message = getString(
                                        Res.string.failed_to_export_pdf,
                                        getString(event.cause.stringResource)
                                    ),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            NibpRecordProfileSnackbar.FailedToLoadData -> {
                                snackbarSender.send(
                                    message = getString(Res.string.error_load_nibp_data),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            NibpRecordProfileSnackbar.FailedToStartAcquisition -> {
                                snackbarSender.send(
                                    message = getString(Res.string.failed_on_start_acquisition),
                                    duration = SnackbarDuration.Long,
                                )
                            }

                            NibpRecordProfileSnackbar.FailedToStartAcquisitionBecauseExamDisconnected -> {
                                snackbarSender.send(
                                    message = getString(Res.string.failed_on_start_acquisition_because_is_disconnected),
                                    duration = SnackbarDuration.Long,
                                )
                            }

                            is NibpRecordProfileSnackbar.Saved.Error -> {
                                // Unlike the other cases, the cause is added as raw text after a
                                // colon rather than resolved from a string resource.
                                snackbarSender.send(
                                    message = "${getString(Res.string.failed_on_update_record)}: ${event.cause}",
                                    duration = SnackbarDuration.Long
                                )
                            }

                            NibpRecordProfileSnackbar.Saved.Success -> {
                                snackbarSender.send(
                                    message = getString(Res.string.record_updated_success),
                                    duration = SnackbarDuration.Long
                                )
                            }

                            NibpRecordProfileSnackbar.FailedToEndAcquisition -> {
                                snackbarSender.send(
                                    message = getString(Res.string.error_on_end_acquisition),
                                    duration = SnackbarDuration.Long,
                                )
                            }
                        }
                    }
                }
            }
            // Uses collect instead of collectLatest, so every Pop request is handled in order. Pop
            // is the only navigation event handled here.
            launch {
                viewModel.navigationEvents.collect { navigationEvent ->
                    when (navigationEvent) {
                        NibpRecordProfileNavigationEvent.Pop -> navigator.pop()
                    }
                }
            }
        }

        // The handler is enabled only while there are unsaved changes, so that back can first
        // offer the discard dialog. Without changes, back is left to whatever handles it outside
        // this screen.
        BackHandler(enabled = hasChanges, onBack = ::onBackPressed)

        // The top bar is set up on each recomposition. This keeps the title, back action and
        // action buttons in step with the current flags.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(onClick = ::onBackPressed) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null
                    )
                }
            },
            actions = {
                if (isDownloadable && !isDownloadingRecordData && downloadProgress !is SyncDownloadProgress.Downloaded) {
                    // The download button shows only when the data can be downloaded, no download
                    // is running and the progress is not yet Downloaded. Once the download
                    // finishes, the button stays hidden.
                    IconButton(
                        onClick = viewModel::downloadData,
                        enabled = isDownloadable,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = stringResource(Res.string.download_record_data_text),
                        )
                    }
                }
                if (!isPersisted) {
                    // Unpersisted records get a save button that is enabled only when there are
                    // changes. Persisted records get a remove button in its place, and that button
                    // only opens the delete confirmation.
                    IconButton(
                        onClick = viewModel::save,
                        enabled = hasChanges,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Save,
                            contentDescription = stringResource(Res.string.save_record_changes_description)
                        )
                    }
                } else {
                    IconButton(
                        onClick = {
                            confirmExamDeleteDialog = true
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Remove,
                            contentDescription = stringResource(Res.string.remove_record_description)
                        )
                    }
                }
            },
        )

        // A Box lets the loading spinner at the end be drawn over the whole column instead of
        // taking a place inside it.
        Box(modifier = Modifier.fillMaxSize()) {
            Column {
                // Animates between showing nothing and the download card whenever
                // isDownloadingRecordData flips.
                AnimatedContent(isDownloadingRecordData) {
                    if (it) {
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surface
                            )
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp)
                            ) {
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = stringResource(downloadProgress.stringResource()),
                                    textAlign = TextAlign.Center
                                )
                                // A determinate bar is used only in the Downloading state with a
                                // known total. Preparing, or Downloading without a total, falls
                                // back to the indeterminate bar below.
                                if ((downloadProgress as? SyncDownloadProgress.Downloading)?.total != null) {
                                    val progress =
                                        (downloadProgress as SyncDownloadProgress.Downloading)

                                    // The count is animated first and the fraction is derived from
                                    // that animated count, so the text and the bar move together.
                                    // For example, index 3 of total 12 settles at 3 and 0.25.
                                    val current by animateIntAsState(progress.index)
                                    val downloadProgressAnim by animateFloatAsState(
                                        current / progress.total.toFloat()
                                    )

                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                                    ) {
                                        LinearProgressIndicator(
                                            progress = { downloadProgressAnim },
                                            modifier = Modifier.weight(1f)
                                        )
                                        Text("$current ${stringResource(Res.string.of_text)} ${progress.total}")
                                    }
                                } else {
                                    LinearProgressIndicator(
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                }
                // This card is visible only while acquiring. It shows the recording animation and
                // a host for the connected monitor's windows.
                AnimatedVisibility(isInAcquisition) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The same composition and progress are drawn twice in a Box: once at
                            // 30% opacity and once at full opacity on top.
                            Box {
                                Image(
                                    modifier = Modifier
                                        .sizeIn(100.dp, 100.dp)
                                        .alpha(0.3f),
                                    painter = rememberLottiePainter(
                                        composition = recordingLottieData.value,
                                        progress = { recordingLottieProgress.progress }
                                    ),
                                    contentDescription = null
                                )
                                Image(
                                    modifier = Modifier.sizeIn(100.dp, 100.dp),
                                    painter = rememberLottiePainter(
                                        composition = recordingLottieData.value,
                                        progress = { recordingLottieProgress.progress }
                                    ),
                                    contentDescription = null
                                )
                            }
                            HorizontalDivider(modifier = Modifier.fillMaxWidth(0.5f))
                            Text(
                                text = stringResource(Res.string.isAquisiting),
                                style = MaterialTheme.typography.titleMedium
                            )
                            Box(
                                modifier = Modifier.sizeIn(maxWidth = 300.dp)
                            ) {
                                // Receives the windows list collected from the window manager
                                // above, so the hosted windows update whenever that list changes.
                                NibpNibpWindowRepository.ConnectedMonitorWindowHost(
                                    windows = windows,
                                    screenModel = this@NibpRecordProfileScreen,
                                    windowManager = windowManager
                                )
                            }
                        }
                    }
                }
                // Every field's value comes from the view model and every edit goes straight back
                // to it. The patient, establishment and responsible pickers receive the current
                // selection and viewModel.id. Removing a selection passes null to the matching
                // change method.
                NibpRecordProfileView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    receptionDate = stringsRepository.getDateAtTime(selectedRecordStart),
                    sessionId = refCode,
                    syncProgress = syncError,
                    data = null,
                    statusPatientValue = patientName,
                    statusEstablishmentValue = establishmentName,
                    statusResponsibleValue = responsibleName,
                    drugsInCourseValue = drugsInCourse,
                    commentsValue = comments,
                    conclusionValue = conclusion,
                    nibpMeasurements = nibpMeasurements,
                    systolicResultState = nibpSystolicResult,
                    meanResultState = nibpMeanResult,
                    diastolicResultState = nibpDiastolicResult,
                    currentNibpChartMode = currentNibpChartMode,
                    onNibpChartModeChange = viewModel::changeNibpChartMode,
                    onStatusPatientClick = { navigator.push(PatientListScreen(selectedPatient?.id, viewModel.id)) },
                    onStatusEstablishmentClick = {
                        navigator.push(
                            EstablishmentListScreen(
                                selectedEstablishment?.id,
                                viewModel.id
                            )
                        )
                    },
                    onStatusResponsibleClick = {
                        navigator.push(
                            VeterinarianListScreen(
                                selectedId = selectedResponsible?.id,
                                receiverOrigin = VeterinarianReceiver(
                                    viewModel.id,
                                    VeterinarianType.RESPONSIBLE
                                )
                            )
                        )
                    },
                    onDrugsInCourseFocusChange = viewModel::changeDrugsInCourseFocus,
                    onCommentsFocusChange = viewModel::changeCommentsFocus,
                    onConclusionFocusChange = viewModel::changeConclusionFocus,
                    onRemovePatient = { viewModel.changePatient(null) },
                    onRemoveResponsible = { viewModel.changeResponsible(null) },
                    onRemoveEstablishment = { viewModel.changeEstablishment(null) },
                    onConclusionChange = viewModel::changeConclusion,
                    onDownloadData = viewModel::downloadData,
                    onDrugsInCourseChange = viewModel::changeDrugsInCourse,
                    onCommentsChange = viewModel::changeComments
                )
                // With unsaved changes, the click only opens the unsaved-changes dialog. Otherwise
                // it goes straight to the export path. Whether the button is enabled comes from
                // enableExportButton.
                ButtonWithProgressIndicatorView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentDescription = stringResource(Res.string.export_pdf_icon_description),
                    status = buttonStatus,
                    inProgressText = "${stringResource(Res.string.exporting_pdf_text)}...",
                    enable = enableExportButton,
                    onClick = {
                        if (hasChanges) {
                            confirmSaveBeforeExportPdfDialog = true
                        } else {
                            getPathToSavePdf()
                        }
                    }
                )
                // The acquisition controls appear only when the view model reports that
                // acquisition is possible.
                AnimatedVisibility(canAcquire) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The main button has three modes. During acquisition it finishes with
                        // Quality.MINIMAL. With unsaved changes it asks to save first. Otherwise
                        // it starts, or asks for the species first. hasData does not change what
                        // the click does.
                        Button(
                            modifier = Modifier.weight(1f, fill = false),
                            onClick = {
                            if (isInAcquisition) viewModel.finishAcquisition(Quality.MINIMAL)
                            else if (hasChanges) {
                                confirmSaveBeforeStartAcquisitionDialog = true
                            } else {
                                startAcquisition()
                            }
                        }) {
                            // Keyed on the (isInAcquisition, hasData) pair so that any change
                            // animates the label. (true, any) shows "finish", (false, true) shows
                            // "reacquire" and (false, false) shows "start".
                            AnimatedContent(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                                targetState = isInAcquisition to hasData
                            ) { (inAcquisition, hasRecordedData) ->
                                if (inAcquisition) {
                                    Row(
                                        modifier = Modifier.wrapContentWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                                        Text(
                                            text = stringResource(Res.string.finish_acquisition),
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                    }
                                } else if (hasRecordedData) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.RepeatOne,
                                            contentDescription = stringResource(Res.string.start_acquisition_text)
                                        )
                                        Text(
                                            text = stringResource(Res.string.reacquire_text),
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                    }
                                } else {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.PlayArrow,
                                            contentDescription = stringResource(Res.string.start_acquisition_text)
                                        )
                                        Text(
                                            text = stringResource(Res.string.start_acquisition_text),
                                            modifier = Modifier.weight(1f, fill = false)
                                        )
                                    }
                                }
                            }
                        }
                        // The second button appears only during acquisition. It finishes with
                        // Quality.DETAILED, while the main button finishes with Quality.MINIMAL.
                        if (isInAcquisition) {
                            Button(
                                modifier = Modifier.weight(1f, fill = false),
                                onClick = { viewModel.finishAcquisition(Quality.DETAILED) }
                            ) {
                                Text(
                                    text = stringResource(Res.string.finish_and_upload_acquisition),
                                    modifier = Modifier.weight(1f, fill = false),
                                )
                            }
                        }
                    }
                }
            }
            // The spinner is drawn after the column inside the same Box, so it sits on top of the
            // content for as long as loading is true.
            if (loading)
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
        }

        // The remove button calls viewModel.remove() but does not clear the flag itself. Only
        // dismissing or the secondary button closes this dialog from here.
        if (confirmExamDeleteDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismiss = { confirmExamDeleteDialog = false },
                dismissButtons = {
                    SecondaryButtonContainer(
                        onClick = { confirmExamDeleteDialog = false },
                    ) {
                        Text(text = stringResource(Res.string.dismiss_text))
                    }
                    PrimaryButtonContainer(
                        onClick = { viewModel.remove() },
                    ) {
                        Text(text = stringResource(Res.string.remove_text))
                    }
                }
            )
        }
        // The title fills its placeholder with the acquisition word passed through normalize.
        // Confirming starts acquisition with the chosen species and then closes the dialog.
        if (openSelectKnownSpeciesDialog) {
            SelectKnowSpeciesDialogView(
                title = stringResource(
                    Res.string.select_species_to_start,
                    normalize(stringResource(Res.string.acquisition_text))
                ),
                onDismiss = { openSelectKnownSpeciesDialog = false },
                onConfirm = {
                    viewModel.startAcquisition(it)
                    openSelectKnownSpeciesDialog = false
                }
            )
        }
        // Confirming clears the flag before popping, so the dialog is not left open if the screen
        // is still shown.
        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                onCancel = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }
        // One dialog serves both pending actions, and its only button saves. Dismissing clears
        // both flags. After a save, the ExportPdf or StartAcquisition handler above clears them
        // and carries on with the action.
        if (confirmSaveBeforeExportPdfDialog || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismiss = {
                    confirmSaveBeforeExportPdfDialog = false
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                dismissButtons = {
                    PrimaryButtonContainer(
                        onClick = { viewModel.save() }
                    ) {
                        Text(text = stringResource(Res.string.save_data_text))
                    }
                },
                icon = {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null
                    )
                }
            )
        }
    }
}
