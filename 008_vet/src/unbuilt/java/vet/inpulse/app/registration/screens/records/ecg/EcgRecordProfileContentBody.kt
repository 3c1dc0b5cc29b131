/*
 * Lays out the body of the ECG record profile screen and records the box's width in viewWidth on
 * every pass. A column stacks, top to bottom: a record-download view, a PDF-download view, the
 * live acquisition view, the main record form, an acquisition button and a report-request area
 * with its validation messages; two full-size loading overlays may follow it. All state is hoisted
 * by the caller. The code reads the State parameters to decide what appears, and writes the
 * MutableState ones (pending dialog ids, chat URL, web-view flag, species-selection target) so the
 * caller can react. Form edits go to the view model, and choosing a patient, vet or establishment
 * pushes a list screen onto the navigator. A report's chat is opened through the window manager,
 * the system URI handler or the embedded web view.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.multiplatform.webview.web.WebViewNavigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.at_least_one_step_must_be_added_in_order_to_request_report
import zalnenex.app.generated.resources.canceling_remote_report_request
import zalnenex.app.generated.resources.edit
import zalnenex.app.generated.resources.record_is_too_short_to_be_analyzed_description
import zalnenex.app.generated.resources.saved
import zalnenex.app.generated.resources.saving
import zalnenex.app.generated.resources.select_a_patient_to_request_report
import zalnenex.app.generated.resources.select_a_species_to_request_report
import zalnenex.app.generated.resources.select_species
import zalnenex.app.generated.resources.send_report_request

import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.records.ecg.EcgReportRequestValidationState
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * As an extension on BoxWithConstraintsScope, the function can read maxWidth, and its children are
 * layered like a Box's, so the two overlays at the end draw on top of the column. The function
 * keeps no state of its own. The callbacks it builds capture the State objects rather than their
 * values. For example, onPdfExport reads hasChanges.value when the export is tapped, not the value
 * from the recomposition that created the lambda.
 */
@Suppress("NewApi")
@Composable
internal fun BoxWithConstraintsScope.EcgRecordProfileContentBody(
    viewWidth: MutableState<Dp>,
    stringsRepository: StringsRepository,
    viewModel: EcgRecordProfileViewModel,
    uriHandler: UriHandler,
    navigator: Navigator,
    selectedPatient: State<PatientItem?>,
    selectedResponsible: State<Veterinarian?>,
    selectedRequester: State<Veterinarian?>,
    selectedEstablishment: State<Establishment?>,
    navigatorWebView: WebViewNavigator,
    windows: State<List<WindowRef>>,
    windowManager: WindowManager,
    canOpenChat: Boolean,
    chatTitle: String,
    remoteReportRequestIdToCancel: MutableState<Uuid?>,
    hasChanges: State<Boolean>,
    idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
    settings: InpulseSettings,
    scope: CoroutineScope,
    recordString: String,
    refCode: State<String?>,
    patientName: State<String?>,
    selectedRecordStart: State<Long?>,
    confirmLocalReportDeleteDialog: MutableState<Boolean>,
    localReportIdToDelete: MutableState<Uuid?>,
    idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
    knownSpecies: State<KnownSpecies?>,
    isDownloadingRecordData: State<Boolean>,
    downloadsProgresses: State<Map<Uuid, SyncDownloadProgress>>,
    reportsPdfStates: State<Map<Uuid, EcgReportPdfState>>,
    isInAcquisition: State<Boolean>,
    screen: EcgRecordProfileScreen,
    recordingLottieProgress: LottieAnimationState,
    recordingLottieData: LottieCompositionResult,
    recordStartDate: State<Long?>,
    responsibleName: State<String?>,
    requesterName: State<String?>,
    establishmentName: State<String?>,
    comments: State<String?>,
    drugs: State<String?>,
    remoteReports: State<List<TelemedicineReportRequest>?>,
    localReports: State<List<EcgReportItem>?>,
    canStartAnalysis: State<Boolean>,
    requestReportValidation: State<EcgReportRequestValidationState>,
    syncError: State<String?>,
    hasUnreadMessages: State<Boolean>,
    pdfExportState: State<Map<Uuid, ButtonState>>,
    isSelectingPdfPath: MutableState<Boolean>,
    chatUrl: MutableState<String>,
    openWebView: MutableState<Boolean>,
    selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
    canAcquire: State<Boolean>,
    confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
    hasData: State<Boolean>,
    buttonStatus: ButtonStatus,
    loading: State<Boolean>,
    cancelingRemoteReportRequest: State<Boolean>,
) {
    // The measured width is written back on every recomposition so layout decisions elsewhere,
    // such as useColumn below, follow the current constraints.
    viewWidth.value = maxWidth

    // The children appear in the order written. Only the record form is weighted, so the banners
    // above it and the controls below it take their natural height, and the form shrinks as they
    // animate in.
    @Suppress("AssignedValueIsNeverRead")
    Column {

        // Comparing with true keeps the animated target a plain Boolean; the download view shows
        // only while record data is being fetched.
        AnimatedContent(
            isDownloadingRecordData.value == true
        ) {

            // When the flag is false the lambda emits nothing, so the transition runs between the
            // download view and empty space.
            if (it) {

                // The progress State itself is passed rather than its current map, so reading the
                // map is left to the download view.
                DownloadRecordDataView(
                    downloadsProgresses
                )
            }
        }

        // Keyed on the whole map, so any change in a report's PDF state animates the download
        // view.
        AnimatedContent(
            reportsPdfStates.value
        ) {

            // Unlike the record-download block above, this content has no condition.
            // DownloadsPdfView is composed for every value of the map, including an empty one.
            DownloadsPdfView(
                it
            )
        }

        // AnimatedVisibility animates the acquiring view in and out. Once isInAcquisition becomes
        // false, the view is removed from composition after its exit animation.
        AnimatedVisibility(
            isInAcquisition.value
        ) {

            // The animation progress is passed as a bound reference to the state's progress
            // property. The acquiring view can then read the current frame each time it calls the
            // reference, instead of getting one Float captured at this recomposition.
            AcquiringView(
                windows,
                windowManager,
                screen,
                recordingLottieProgress::progress,
                recordingLottieData
            )
        }

        // Takes the remaining height via weight(1f), so the acquisition and request controls below
        // stay visible under it.
        EcgRecordProfileView(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            stringsRepository.getDateAtTime(recordStartDate.value),
            refCode.value,
            patientName.value,
            responsibleName.value,
            requesterName.value,
            establishmentName.value,
            comments.value,
            drugs.value,
            remoteReports.value,
            localReports.value,
            isDownloadingRecordData.value,
            downloadsProgresses.value,
            canStartAnalysis.value,
            errorMessage(
                canStartAnalysis.value
                        && !requestReportValidation.value.isValid
                        && requestReportValidation.value.patientEmpty,
                Res.string.select_a_patient_to_request_report
            ),
            syncError.value,
            hasUnreadMessages.value,
            pdfExportState.value,
            isSelectingPdfPath.value,
            onRefCodeChange = viewModel::changeRefCode,
            onChangePatient = {
                viewModel.changePatient(patient = null)
            },
            onOpenPatient = {
                navigator.push(
                    PatientListScreen(
                        selectedPatient.value?.id,
                        viewModel.id
                    )
                )
            },
            onResponsibleVet = {
                navigator.push(
                    VeterinarianListScreen(
                        selectedResponsible.value?.id,
                        VeterinarianReceiver(
                            viewModel.id,
                            VeterinarianType.RESPONSIBLE,
                        )
                    )
                )
            },
            onChangeResponsibleVet = {
                viewModel.changeResponsible(null)
            },
            onRequestingVet = {
                navigator.push(
                    VeterinarianListScreen(
                        selectedRequester.value?.id,
                        VeterinarianReceiver(
                            viewModel.id,
                            VeterinarianType.REQUESTOR,
                        )
                    )
                )
            },
            onChangeRequestingVet = {
                viewModel.changeRequestor(null)
            },
            onEstablishment = {
                navigator.push(
                    EstablishmentListScreen(
                        selectedEstablishment.value?.id,
                        viewModel.id
                    )
                )
            },
            onChangeEstablishment = {
                viewModel.changeEstablishment(null)
            },
            onCommentsChange = viewModel::changeComments,
            onDrugsInUseChange = viewModel::changeDrugsInUse,
            onReported = { report ->
                report.chatRoomUrl.let {
                    // The chat URL is stored before branching because the desktop and web-view
                    // branches below read it back from chatUrl rather than from the report.
                    chatUrl.value = it ?: ""

                    (it.isNullOrBlank()).let {

                        // The channel id must match the one built in onRequested so both callbacks
                        // find and reuse the same chat window.
                        val channelId = "messaging:${report.id}"

                        // Only an already open chat window for this exact channel is reused;
                        // windows showing other screens or other channels are ignored.
                        val window = windows.value.firstOrNull {
                            // Because && short-circuits, the explicit cast runs only after the is
                            // check has passed, so it cannot fail here. Example: for a report
                            // whose id is X, only a chat screen whose channelId is exactly
                            // "messaging:X" matches.
                            it.screen is ChatConversationScreen
                                    &&
                                    (it.screen as ChatConversationScreen).channelId == channelId
                        }

                        // Here "it" is the blank-URL flag from the enclosing let, not the URL
                        // itself.
                        if (it) {

                            // If several windows matched, firstOrNull took the first one in list
                            // order, and only that window is brought to the front.
                            if (
                                window != null
                            ) {

                                // An existing window is brought forward instead of opening a
                                // duplicate chat for the same report.
                                windowManager.bringToFront(
                                    window.id
                                )

                            } else if (
                                canOpenChat
                            ) {

                                // A new window opens only when canOpenChat allows it; otherwise
                                // the callback does nothing when no window exists.
                                windowManager.launchWindow(
                                    screen = ChatConversationScreen(
                                        channelId = channelId,
                                        recordId = report.recordId,
                                        canGoBack = true
                                    ),
                                    size = DpSize(1024.dp, 1024.dp),
                                    title = chatTitle
                                )
                            }

                        } else {

                            // Desktop hands the URL to the system handler; other platforms load it
                            // in the embedded web view and then show it.
                            if (NativePlatform.current is KotlinPlatform.Desktop) {

                                // Nothing is written to openWebView on this path. Whatever state
                                // the embedded web view was in stays unchanged when the link opens
                                // externally.
                                uriHandler.openUri(chatUrl.value)

                            } else {

                                // The URL is loaded before the web view is made visible so it does
                                // not first appear with stale content.
                                navigatorWebView.loadUrl(chatUrl.value)
                                // Here the flag is only ever set to true. Closing the web view has
                                // to reset it elsewhere, or later links will load into an already
                                // visible view.
                                openWebView.value = true
                            }
                        }
                    }
                }
            },
            onRequested = { report ->

                val channelId = "messaging:${report.id}"

                val window = windows.value.firstOrNull {
                    // Same lookup as in onReported: a requested report always goes to the in-app
                    // chat window, since no chat room URL is consulted here.
                    it.screen is ChatConversationScreen
                            &&
                            (it.screen as ChatConversationScreen).channelId == channelId
                }

                if (
                    window != null
                ) {

                    // The window is found by its id, and this is the same reuse rule as in
                    // onReported's blank-URL branch. A report tapped through either callback ends
                    // up in one window.
                    windowManager.bringToFront(
                        window.id
                    )

                } else if (
                    canOpenChat
                ) {

                    // Launches only when canOpenChat is true; with no existing window and no
                    // permission the tap has no effect.
                    windowManager.launchWindow(
                        screen = ChatConversationScreen(
                            channelId = channelId,
                            recordId = report.recordId,
                            canGoBack = true
                        ),
                        size = DpSize(1024.dp, 1024.dp),
                        title = chatTitle
                    )
                }
            },
            openLink = uriHandler::openUri,
            onRequestedCancel = {
                remoteReportRequestIdToCancel.value = it.id
            },
            onPdfExport = {
                if (
                    hasChanges.value
                ) {

                    // Unsaved edits defer the export: the report id is parked so a confirmation
                    // dialog can save first, and the path picker is not opened yet.
                    idToConfirmSaveBeforeExportPdfDialog.value = it

                } else {

                    // With nothing unsaved the export goes straight to choosing a save path for
                    // the report with this id.
                    getPathToSavePdf(
                        viewModel,
                        settings,
                        scope,
                        recordString,
                        refCode,
                        patientName,
                        selectedRecordStart,
                        isSelectingPdfPath,
                        it,
                    )
                }
            },
            onLocalReportDelete = {
                confirmLocalReportDeleteDialog.value = true
                localReportIdToDelete.value = it.reportId
            },
            onLocalReportAnalyze = {
                openAnalysisRequest(
                    hasChanges = hasChanges,
                    idToConfirmSaveBeforeStartAnalysisDialog = idToConfirmSaveBeforeStartAnalysisDialog,
                    viewModel = viewModel,
                    knownSpecies = knownSpecies,
                    selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                    reportId = it?.reportId ?: Uuid.random(),
                )
            }
        )

        // The acquisition button is only offered while canAcquire holds.
        AnimatedVisibility(
            canAcquire.value
        ) {

            // hasChanges and hasData are handed over as State objects, while isInAcquisition is
            // unwrapped to its current Boolean. Saving is routed through viewModel::saveRecord.
            // The confirm-save flag and the species-selection state are the same MutableState
            // objects held by the caller, so any writes to them reach the caller's dialogs.
            AcquisitionButton(
                hasDataUpdated = hasChanges,
                onAction = viewModel::saveRecord,
                idToConfirmSaveBeforeStartAcquisition = confirmSaveBeforeStartAcquisitionDialog,
                hasValidData = hasData,
                isInAcquisition = isInAcquisition.value,
                viewModel = viewModel,
                knownSpecies = knownSpecies,
                selectingKnownSpeciesFor = selectingKnownSpeciesFor
            )
        }

        // Narrow layouts stretch the request button over the full width
        val useColumn = viewWidth.value < 460.dp

        // The whole request area, including its validation messages, exists only while analysis
        // can be started.
        AnimatedContent(
            canStartAnalysis.value,
            Modifier
                .align(Alignment.CenterHorizontally)
        ) {

                // The request button and the validation blocks stack in a centred inner column.
                // Each message sits in its own AnimatedContent, so each one appears and disappears
                // independently of the others.
                if (it) Column(horizontalAlignment = Alignment.CenterHorizontally) {

                    // A new random report id is generated per press, so each request starts a
                    // fresh report rather than reusing an existing one.
                    @Suppress("AssignedValueIsNeverRead") ButtonWithIcon(
                        Modifier
                            .padding(
                                horizontal = 8.dp,
                            )
                            .run {

                                // Below 460 dp the button fills the width and gains bottom
                                // spacing; otherwise it keeps a fixed 200 dp width.
                                if (useColumn) {

                                    // Example: at a viewWidth of 400 dp, useColumn is true. The
                                    // button stretches across the available width, keeps its 8 dp
                                    // side padding and gets 8 dp of space below it.
                                    fillMaxWidth()
                                        .padding(bottom = 8.dp)
                                } else {

                                    // The comparison is strict, so exactly 460 dp already gets the
                                    // wide layout. Padding is applied before width, so the fixed
                                    // 200 dp sits inside the 8 dp side padding, for 216 dp in
                                    // total.
                                    width(200.dp)
                                }
                            },
                        buttonStatus,
                        hasChanges.value,
                        idToConfirmSaveBeforeStartAnalysisDialog,
                        if (
                            useColumn
                        ) {

                            // The icon appears only in the narrow, full-width layout; the wide
                            // button is text only.
                            Icons.Default.Analytics
                        } else {

                            // Passing null rather than an icon leaves the button text only. A
                            // width of 459 dp shows the Analytics icon; 460 dp does not.
                            null
                        },
                        Res.string.send_report_request,
                        Res.string.saved,
                        Res.string.saving,
                        {

                            // This button and onLocalReportAnalyze call openAnalysisRequest with
                            // the same state and differ only in the report id. Here the id is
                            // always newly random. The local-report action reuses the report's own
                            // reportId and falls back to a random id only when the report passed
                            // in is null.
                            openAnalysisRequest(
                                hasChanges = hasChanges,
                                idToConfirmSaveBeforeStartAnalysisDialog = idToConfirmSaveBeforeStartAnalysisDialog,
                                viewModel = viewModel,
                                knownSpecies = knownSpecies,
                                selectingKnownSpeciesFor = selectingKnownSpeciesFor,
                                reportId = Uuid.random()
                            )
                        }
                    )

                    // A missing species is reported first and hides the step, duration and patient
                    // messages until it is resolved.
                    AnimatedContent(
                        requestReportValidation.value.missedSpecies
                    ) {

                        // A false missedSpecies falls to the else branch, which holds the step,
                        // duration and patient checks. The two groups never show at the same time.
                        if (
                            it
                        ) {

                            // The 8 dp top padding separates this block from the request button.
                            // Every message below uses the same spacing.
                            Column(
                                modifier = Modifier
                                    .padding(
                                        top = 8.dp
                                    )
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {

                                // The text uses the theme's error colour and is centred, like the
                                // other validation messages in this area.
                                Text(
                                    text = stringResource(Res.string.select_a_species_to_request_report),
                                    color = MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center
                                )

                                // The species picker button is withheld while record data is still
                                // downloading.
                                if (
                                    isDownloadingRecordData.value == false
                                ) {

                                    // The click only writes SelectKnownSpeciesFor.RequestingReport
                                    // into the shared state. Opening the species picker is left to
                                    // whatever observes selectingKnownSpeciesFor. The 30 dp height
                                    // with no vertical content padding keeps the button compact
                                    // under the message.
                                    Button(
                                        onClick = {

                                            selectingKnownSpeciesFor.value = SelectKnownSpeciesFor.RequestingReport
                                        },
                                        contentPadding = PaddingValues(
                                            vertical = 0.dp,
                                            horizontal = 8.dp
                                        ),
                                        modifier = Modifier
                                            .height(30.dp),
                                        shape = MaterialTheme.shapes.small
                                    ) {

                                        // A 20 dp icon fits within the 30 dp button height. Its
                                        // content description comes from the edit string resource,
                                        // so screen readers get a label for the icon.
                                        Icon(
                                            modifier = Modifier
                                                .size(20.dp),
                                            imageVector = Icons.Default.Edit,
                                            contentDescription = stringResource(Res.string.edit)
                                        )

                                        // Keeps 4 dp between the icon and the label.
                                        Spacer(
                                            modifier = Modifier.width(
                                                4.dp
                                            )
                                        )

                                        // The label comes from the select_species resource,
                                        // separate from the error message above it.
                                        Text(
                                            stringResource(Res.string.select_species)
                                        )
                                    }
                                }
                            }

                        } else Column(horizontalAlignment = Alignment.CenterHorizontally) {

                            // Steps take priority over duration: the too-short message appears
                            // only when there is no missing-step error.
                            AnimatedContent(
                                !requestReportValidation.value.isValid
                                        && requestReportValidation.value.noValidSteps
                            ) {

                                // The duration check lives only in this block's else branch.
                                // Example: with isValid false and both noValidSteps and
                                // notEnoughDuration true, only the step message shows. Once a step
                                // is added, noValidSteps becomes false and the too-short message
                                // takes its place.
                                if (
                                    it
                                ) {

                                    // Same padding, colour and alignment as the other validation
                                    // texts.
                                    Text(
                                        text = stringResource(Res.string.at_least_one_step_must_be_added_in_order_to_request_report),
                                        color = MaterialTheme.colorScheme.error,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .padding(
                                                top = 8.dp
                                            )
                                            .fillMaxWidth()
                                    )

                                } else {

                                    // Example: when isValid is true this condition is false even
                                    // if notEnoughDuration is set, so a valid record never shows
                                    // the too-short message.
                                    AnimatedContent(
                                        !requestReportValidation.value.isValid
                                                && requestReportValidation.value.notEnoughDuration
                                    ) {

                                        // With no else branch, a false condition leaves this slot
                                        // empty.
                                        if (
                                            it
                                        ) {

                                            // Shown only when steps exist but the record's
                                            // duration is flagged as too short.
                                            Text(
                                                text = stringResource(Res.string.record_is_too_short_to_be_analyzed_description),
                                                color = MaterialTheme.colorScheme.error,
                                                textAlign = TextAlign.Center,
                                                modifier = Modifier
                                                    .padding(
                                                        top = 8.dp
                                                    )
                                                    .fillMaxWidth()
                                            )
                                        }
                                    }
                                }
                            }

                            // The patient message is independent of the step and duration checks,
                            // so it can appear alongside either.
                            AnimatedContent(
                                !requestReportValidation.value.isValid
                                        && requestReportValidation.value.patientEmpty
                            ) {

                                // Example: with isValid false and patientEmpty true, this message
                                // appears under the step or duration message. The form above gets
                                // the same condition, further gated on canStartAnalysis, through
                                // its errorMessage argument.
                                if (
                                    it
                                ) {

                                    // Like the other texts in this area, it appears only while
                                    // canStartAnalysis is true, because the whole area is built
                                    // inside that AnimatedContent.
                                    Text(
                                        text = stringResource(Res.string.select_a_patient_to_request_report),
                                        color = MaterialTheme.colorScheme.error,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .padding(
                                                top = 8.dp
                                            )
                                            .fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }

                    // The not-revisited alert is shown regardless of the validation messages above
                    // it.
                    AnimatedContent(
                        requestReportValidation.value.recordUnrevisited
                    ) {

                        // Sits outside the missedSpecies switch and reads recordUnrevisited
                        // without checking isValid. It can therefore appear together with the
                        // species prompt or any other message.
                        if (
                            it
                        ) {

                            // The alert gets viewModel::onRevisited as its action, plus the view
                            // model and knownSpecies. Any species or revisit handling happens
                            // inside that view.
                            NotRevisitedAlertView(
                                Modifier
                                    .padding(
                                        top = 8.dp
                                    )
                                    .fillMaxWidth(),
                                viewModel::onRevisited,
                                viewModel,
                                knownSpecies = knownSpecies
                            )
                        }
                    }
                }
        }
    }

    // Drawn after the column so the progress indicator overlays the content.
    if (
        loading.value
    ) {

        // The Box fills the whole screen and centres a single spinner. Because it is composed
        // after the column, it draws over the content.
        Box(
            Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {

            // Uses the default indeterminate style, so it shows no progress value.
            CircularProgressIndicator()
        }
    }

    // Also drawn last, covering the screen while a remote report request is being cancelled.
    if (
        cancelingRemoteReportRequest.value
    ) {

        // If loading and cancelingRemoteReportRequest are both true, both overlays are composed.
        // This one comes last, so it draws above the spinner, with its cancellation message.
        SimpleLoadingView(
            modifier = Modifier.fillMaxSize(),
            text = stringResource(Res.string.canceling_remote_report_request),
        )
    }
}
