/*
 * Shows a finished remote telemedicine report as a Voyager screen: it injects a view model built
 * for the given report id through Koin and collects its state flows into Compose state. The state
 * feeds a lazy column with a header, a cancellation card, a download card and a PDF export card,
 * while a floating button appears only during downloads. Error messages from the view model go to
 * the snackbar sender for as long as the composition lives. A local flag drives the PDF export
 * path picker: the export action sets it, and closing the picker or choosing a path clears it.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.fab_download_progress
import zalnenex.app.generated.resources.telemedicine_message_report_canceled
import zalnenex.app.generated.resources.telemedicine_report_canceled
import zalnenex.app.generated.resources.telemedicine_report_completed
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * The report id is the only state the screen holds; everything else comes from the view model it
 * is handed to.
 */
class TelemedicineFinishedRemoteReportDetailScreen(
    private val reportedReportId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // parametersOf hands the report id to the Koin definition, so the injected view model is
        // tied to this report rather than to a shared default.
        val viewModel: TelemedicineFinishedRemoteReportDetailViewModel =
            koinInject { parametersOf(reportedReportId) }

        val settings: InpulseSettings = koinInject()

        val scope = rememberCoroutineScope()
        // Kept in remember, so it survives recomposition but resets to false whenever Content
        // leaves and re-enters the composition; only the SuccessPdfCard callbacks below change it.
        var isSelectingPdfPath by remember { mutableStateOf(false) }

        val navigator = LocalNavigator.currentOrThrow
        val displayErrorMsg = LocalSnackbarSender.current

        // Each collectAsState subscribes for the life of the composition and recomposes Content on
        // every emission, so every value read below is always the latest one.
        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val isCanceled by viewModel.isCanceled.collectAsState()
        val organizationName by viewModel.organizationName.collectAsState()
        val examDateTime by viewModel.examDateTime.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val cancelReason by viewModel.cancelReason.collectAsState()
        val requestDate by viewModel.requestDate.collectAsState()
        val incloudDto by viewModel.reportRequestDTO.collectAsState()

        // For GenericDownloadDetailsCard
        val hasAnalysis by viewModel.hasLocalAnalysis.collectAsState()
        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()

        // For SuccessPdfCard
        val pdfState by viewModel.ecgReportPdfState.collectAsState()
        val isExportingPdfInProgress by viewModel.isExportingPdfInProgress.collectAsState()

        val reportDetailsInfo by viewModel.reportDetailsInfo.collectAsState()

        // True while the record data or the analysis is being prepared or downloaded
        val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) {
            // Because remember is keyed on both progress values, the derived state is rebuilt on
            // each change. For example, record data Preparing with analysis in any other state
            // yields true, and both in any non-Downloading, non-Preparing state yields false.
            derivedStateOf {
                recordDataDownloadProgress is SyncDownloadProgress.Downloading ||
                        recordDataDownloadProgress is SyncDownloadProgress.Preparing ||
                        analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                        analysisDownloadProgress is SyncDownloadProgress.Preparing
            }
        }

        val titleResource by remember(isCanceled) {
            derivedStateOf {
                // isCanceled is nullable, so comparing with true sends both null (not yet known)
                // and false to the completed title.
                if (isCanceled == true) {
                    Res.string.telemedicine_report_canceled
                } else {
                    Res.string.telemedicine_report_completed
                }
            }
        }

        // Resolved here in composable scope because GenericDownloadDetailsCard takes a plain
        // string rather than a resource.
        val recordText = stringResource(Res.string.ecg_record)

        // Keyed on the view model, so collection starts once per instance and is cancelled when
        // Content leaves the composition; each emitted message is shown through the snackbar
        // sender.
        LaunchedEffect(viewModel) {
            viewModel.errorMessages.collect { errorMsg ->
                displayErrorMsg(errorMsg)
            }
        }

        // Runs on every recomposition, so the shared top bar title follows titleResource as the
        // cancel state changes.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(titleResource),
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (navigator.canPop) {
                            // The canPop guard stops the back button from popping the last screen
                            // on the navigator stack.
                            navigator.pop()
                        }
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )

        // The floating button is only shown while isDownloading is true, scaling in and out as
        // downloads start and finish.
        Scaffold(
            floatingActionButton = {
                AnimatedVisibility(
                    visible = isDownloading,
                    enter = scaleIn(),
                    exit = scaleOut()
                ) {
                    // Its click handler is empty, so the button only signals that a download is
                    // running.
                    ExtendedFloatingActionButton(
                        modifier = Modifier.minimumInteractiveComponentSize(),
                        text = {
                            Text(
                                text = stringResource(Res.string.fab_download_progress)
                            )
                        },
                        icon = {
                            Icon(
                                Icons.Outlined.CloudDownload,
                                contentDescription = stringResource(Res.string.fab_download_progress)
                            )
                        },
                        onClick = {}
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(vertical = 16.dp, horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    // The header's type falls back to PRESCRIPTION_LONG when there is no DTO or no
                    // authType. Selections are fixed with canChangeSelections false, and editing
                    // follows isLockedForMe.
                    TabletEcgHeader(
                        body = buildAnnotatedString {
                            // The organization line always appears; a null organization name
                            // leaves just the bold label followed by a space.
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Organization:") }
                            append(" ")
                            append(organizationName.orEmpty())
                            appendLine()
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Report date:") }
                            // With no request date the bold label stays on its own, with no
                            // separator or value.
                            requestDate?.let {
                                append(" ")
                                append(it.asLocalDateTime().formatDateTimeReadable())
                            }
                            appendLine()
                            // The device line is added only when both the DTO and its
                            // reportedReport exist; a null serial gives a line like "Model #".
                            incloudDto?.reportedReport?.let {
                                append("${it.deviceModel} #${it.deviceSerialNumber.orEmpty()}")
                            }
                        },
                        headerContent = { patientName },
                        contextContent = {
                            examDateTime?.let {
                                Text(
                                    text = it.asLocalDateTime().formatDateTimeReadable()
                                )
                            }
                        },
                        navigationContent = { patientName },
                        navigationOptions = (settings.nodeId to null).toNodeIdOption(),
                        prescertId = incloudDto?.id,
                        prescertStates = PrescertState.defaultList(),
                        onChangeState = { state ->
                            scope.launch {
                                // Runs in the remembered scope, so the screen pops only after the
                                // state change returns; if the call throws, the pop is skipped and
                                // the screen stays.
                                viewModel.changeReportPrescertState(state)
                                navigator.pop()
                            }
                        },
                        prescertType = incloudDto?.authType ?: PrescertType.PRESCRIPTION_LONG,
                        material = incloudDto?.authMaterial,
                        getMaterialOptions = PrescertMaterial.getPrescription(),
                        onChangeMaterial = { material ->
                            viewModel.changeReportPrescertMaterial(material)
                        },
                        canChangeSelections = false,
                        isEditingAllowed = !isLockedForMe,
                        canSave = settings.isTelemedicineCenterEnabled,
                        onSave = {},
                        isSaving = false
                    )
                }

                // Stable keys keep each card's item identity and animation state when neighbouring
                // items appear or disappear.
                item(key = "cancellation_details") {
                    // Null and false both hide the card, so it only expands once the view model
                    // reports a confirmed cancellation.
                    AnimatedVisibility(
                        visible = isCanceled == true,
                        enter = expandVertically(),
                        exit = shrinkVertically()
                    ) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = LocalErrorContainer.current
                            )
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    text = stringResource(Res.string.telemedicine_message_report_canceled),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = LocalErrorContainerDim.current
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // A null reason becomes an empty string, so the card still shows
                                // its title with a blank body.
                                Text(
                                    text = cancelReason?.toString().orEmpty(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = LocalErrorContainerDim.current
                                )
                            }
                        }
                    }
                }

                item(key = "download_details") {
                    // The keyed item is always emitted, but when the report is locked for this
                    // user it renders nothing and the download card is hidden.
                    if (!isLockedForMe) {
                        GenericDownloadDetailsCard(
                            catDto = null,
                            hasAnalysis = hasAnalysis,
                            recordDataDownloadProgress = recordDataDownloadProgress,
                            analysisDownloadProgress = analysisDownloadProgress,
                            titleResource = titleResource,
                            qrCode = null,
                            recordText = recordText
                        )
                    }
                }

                item(key = "ecg_pdf") {
                    // The PDF card is always shown. Export opens path selection by setting the
                    // flag, and closing clears it. Choosing a path first hands it to the view
                    // model and then clears the flag, so the picker closes after the export
                    // request is made.
                    SuccessPdfCard(
                        titleResource = titleResource,
                        qrCode = null,
                        isExportingPdfInProgress = isExportingPdfInProgress,
                        pdfState = pdfState,
                        isSelectingPdfPath = isSelectingPdfPath,
                        onChangeTraceTemplate = { template ->
                            viewModel.changeECGTemplateForExport(template)
                        },
                        onChangePaperSpeed = { paperSpeed ->
                            viewModel.changeECGPaperSpeedForExport(paperSpeed)
                        },
                        onExportPdf = { isSelectingPdfPath = true },
                        onCloseExportPathSelection = { isSelectingPdfPath = false },
                        onSelectPdfExportPath = { path ->
                            viewModel.exportPdfExportPathSelected(path)
                            isSelectingPdfPath = false
                        },
                        onSendPdf = {}
                    )
                }
            }
        }
    }
}
