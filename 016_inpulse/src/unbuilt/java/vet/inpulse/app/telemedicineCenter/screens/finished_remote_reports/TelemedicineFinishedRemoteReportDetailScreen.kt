/*
 * Shows one finished or canceled telemedicine report request, picked by the constructor's id, as a
 * Voyager screen. A view model injected from Koin for that id exposes state flows. The composable
 * collects them into locals and hands them to the top bar and to
 * TelemedicineReportRequestDetailView. User actions go back to the view model through
 * toggleFavorite, openAnalysis and onExportPdfResult. The record-data and analysis download
 * progress are merged into one busy flag, which disables the open-analysis button and swaps its
 * icon for a spinner. PDF export is passed to perPlatformExportPdf, which reports its result back
 * to the view model.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.open_analysis
import zalnenex.app.generated.resources.telemedicine_report_canceled
import zalnenex.app.generated.resources.telemedicine_report_completed
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.lotties.ExtendedFAB
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.FavoriteStarIconButton
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineReportRequestDetailView
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

/**
 * The id is not used in the composable itself; it only reaches the view model as a Koin parameter.
 */
class TelemedicineFinishedRemoteReportDetailScreen(
    private val reportedReportId: Uuid
): Screen {

    @Composable
    override fun Content() {

        // parametersOf passes reportedReportId to the view model's Koin definition, so the
        // injected instance is built for this report.
        val viewModel: TelemedicineFinishedRemoteReportDetailViewModel = koinInject { parametersOf(reportedReportId) }
        val settings = koinInject<InpulseSettings>()

        // The scope is tied to this composition, so export work launched in it is cancelled when
        // the screen leaves the composition.
        val coroutineScope = rememberCoroutineScope()
        val isSelectingPdfPath = remember { mutableStateOf(false) }

        // currentOrThrow throws when no navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current

        val isLockedForMe by viewModel.isLockedForMe.collectAsState()
        val isCanceled by viewModel.isCanceled.collectAsState()
        val organizationName by viewModel.organizationName.collectAsState()
        val examDateTime by viewModel.examDateTime.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val cancelReason by viewModel.cancelReason.collectAsState()
        val requestDate by viewModel.requestDate.collectAsState()
        // Read only when exporting, to take the ref code from its ECG record info.
        val incloudDto by viewModel.reportRequestDTO.collectAsState()
        val hasAnalysis by viewModel.hasLocalAnalysis.collectAsState()
        val isFavorite by viewModel.isFavorite.collectAsState()
        val isTogglingFavorite by viewModel.isTogglingFavorite.collectAsState()

        val recordDataDownloadProgress by viewModel.recordDataDownloadProgress.collectAsState()
        val analysisDownloadProgress by viewModel.analysisDownloadProgress.collectAsState()

        val pdfState by viewModel.ecgReportPdfState.collectAsState()
        val isExportingPdfInProgress by viewModel.isExportingPdfInProgress.collectAsState()
        val reportDetailsInfo by viewModel.reportDetailsInfo.collectAsState()

        // The flag is true when either progress is Preparing or Downloading. For example, record
        // data Downloading with analysis in any other state gives true, which disables the button
        // and shows the spinner. The remember keys rebuild the derived state whenever either
        // progress value changes.
        val isDownloading by remember(recordDataDownloadProgress, analysisDownloadProgress) { derivedStateOf {
            recordDataDownloadProgress is SyncDownloadProgress.Downloading ||
                    recordDataDownloadProgress is SyncDownloadProgress.Preparing ||
                    analysisDownloadProgress is SyncDownloadProgress.Downloading ||
                    analysisDownloadProgress is SyncDownloadProgress.Preparing
        } }

        // isCanceled is nullable, and only an explicit true selects the canceled title. Both null
        // and false show the completed title.
        val titleResource by remember(isCanceled) { derivedStateOf {
            if (isCanceled == true) {
                Res.string.telemedicine_report_canceled
            } else {
                Res.string.telemedicine_report_completed
            }
        } }

        // Resolved here because stringResource is composable and cannot be called inside the
        // onExportReportPdf callback, which runs outside composition.
        val recordString = stringResource(Res.string.ecg_record)

        // Keyed on the view model, so event collection starts once per instance and is cancelled
        // when the screen leaves composition. Report events are shown through the snackbar sender.
        LaunchedEffect(viewModel) { collectReportEvents(viewModel, snackbarSender) }

        // Configures the shared top bar from this screen. Back pops the navigator, and the star is
        // disabled while a favorite toggle is running, so another tap cannot start a second
        // toggle.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(titleResource),
            navigationIcon = {
                IconButton(onClick = navigator::pop) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                FavoriteStarIconButton(
                    isFavorite = isFavorite,
                    onClick = viewModel::toggleFavorite,
                    enabled = !isTogglingFavorite,
                )
            },
        )

        // The Scaffold's padding is applied to the detail view so the content does not sit under
        // the Scaffold's insets. The nullable isCanceled is narrowed with == true, so null counts
        // as not canceled. When exporting, a record info that is not V1 makes the cast yield null,
        // and a null refCode is then passed on.
        Scaffold(
            floatingActionButton = {
                ExtendedFAB(
                    onClick = viewModel::openAnalysis,
                    enabled = !isDownloading
                ) {
                    // Animates between the spinner and the analytics icon each time isDownloading
                    // flips.
                    AnimatedContent(
                        targetState = isDownloading,
                    ) { isLoading ->
                        if (isLoading) {
                            // Shown only while a download is preparing or running. The FAB is
                            // disabled during that time, so openAnalysis cannot be triggered
                            // mid-download.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.Rounded.Analytics,
                                contentDescription = null
                            )
                        }
                    }
                    // The label follows the icon or spinner, and the 8dp start padding keeps the
                    // two apart whichever one is showing.
                    Text(
                        text = stringResource(Res.string.open_analysis),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
        ) { paddingValues ->
            TelemedicineReportRequestDetailView(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                isLockedForMe = isLockedForMe,
                isCanceled = isCanceled == true,
                isLoadingReportData = false,
                cancelReason = cancelReason,
                organizationName = organizationName,
                reportDetailsInfo = reportDetailsInfo,
                requestDate = requestDate,
                hasAnalysis = hasAnalysis,
                recordDataDownloadProgress = recordDataDownloadProgress,
                analysisDownloadProgress = analysisDownloadProgress,
                isExportingPdfInProgress = isExportingPdfInProgress,
                pdfState = pdfState,
                onExportReportPdf = {
                    // Finished reports always carry a V1 record info
                    val refCode = (incloudDto?.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.refCode
                    perPlatformExportPdf(
                        settings = settings,
                        scope = coroutineScope,
                        recordPrefixName = recordString,
                        refCode = refCode,
                        patientName = patientName,
                        examDateTime = examDateTime,
                        onStartSelectingPath = { isSelectingPdfPath.value = true },
                        onFinishSelectingPath = { isSelectingPdfPath.value = false },
                        onResult = viewModel::onExportPdfResult
                    )
                }
            )
        }
    }
}
