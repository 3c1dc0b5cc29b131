/*
 * Shows one telemedicine report for a center and period: a search field above an animated report
 * area, plus back and download actions in the shared top bar. Content builds a screen model from
 * the constructor values, collects its state flows, and passes them to the top-bar helpers and to
 * reportListContent. The search text is not held locally. Typing goes to changeQuery, and the
 * field reads the text back from the first Query entry in the model's filter list. Model
 * notifications become localized snackbar messages for as long as the same model stays in
 * composition.
 */
package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.generated_pdf
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.search_reports
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.root.viewModels.telemedControl.ReportCategory
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailViewModel
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource
import zalnenex.app.generated.resources.download
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.report_not_found
import vet.inpulse.app.root.viewModels.telemedControl.ReportDetailListStatus
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.root.views.ReportDetailView
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.perPlatformExportReport
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

/**
 * Maps each notification to its localized text. It is suspend because getString loads resources in
 * a coroutine, so it can only be called from a collector such as the LaunchedEffect in Content.
 * The when has no else branch, so it compiles only while every PdfReportNotification case is
 * listed, and a new case must be mapped here.
 */
private suspend fun PdfReportNotification.getMessage() = when (this) {
    PdfReportNotification.GeneratedPdfReportPdf -> getString(Res.string.generated_pdf)
    PdfReportNotification.FailedToOpenPdfReportPdf -> getString(Res.string.failed_to_open_report_pdf)
    PdfReportNotification.FailedToDownloadPdfReportPdf -> getString(Res.string.failed_to_download_report_pdf)
}

/**
 * reportName is used only for the top-bar title. The other values build the model, and reportType,
 * reportMonth and reportYear also form the download filename.
 */
class TelemedicineReportDetailScreen(
    private val centerId: Uuid,
    private val reportId: Uuid,
    private val reportName: String,
    private val reportYear: Int,
    private val reportMonth: Int,
    private val reportType: ReportCategory,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model per screen instance across recompositions, so the
        // model and its state flows are not rebuilt on each redraw.
        val viewModel =
            rememberScreenModel {
                TelemedicineReportDetailViewModel(centerId, reportId, reportYear, reportMonth, reportType)
            }
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val scope = rememberCoroutineScope()
        val settings = koinInject<InpulseSettings>()

        val uiState by viewModel.uiState.collectAsState()
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val reportUrl by viewModel.reportUrl.collectAsState()
        val reportPdfState by viewModel.reportPdfState.collectAsState()

        // Takes the text of the first Query filter only. For example, filters holding Query("cat")
        // and then Query("dog") give "cat", and filters with no Query give an empty string.
        val filterQuery by remember {
            derivedStateOf {
                filters
                    .filterIsInstance<TelemedicineReportDetailFilter.Query>()
                    .firstOrNull()
                    ?.query
                    .orEmpty()
            }
        }

        // Keyed on the model, so collection starts once and restarts only if a different model
        // instance appears. It is cancelled when Content leaves composition.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect {
                snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(it.getMessage(), level = it.level)))
            }
        }

        // Remembered so the same requester stays attached to the search field across
        // recompositions.
        val topBarFocusRequester = remember { FocusRequester() }

        // Set on every composition of Content, so the title and the download action follow the
        // latest reportUrl and reportPdfState. The screen itself is passed so the helper can read
        // the report type and period for the filename.
        LocalTopBarState.currentOrThrow.properties(
            title = reportName,
            navigationIcon = { topBarNavigation(navigator) },
            actions = {
                topBarActions(
                    reportUrl = reportUrl,
                    screen = this@TelemedicineReportDetailScreen,
                    settings = settings,
                    scope = scope,
                    viewModel = viewModel,
                    reportPdfState = reportPdfState,
                )
            },
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search_reports),
                focusRequester = topBarFocusRequester,
                onTextChanged = {
                    viewModel.changeQuery(it)
                },
            )

            // The transition is keyed on listStatus, so only status changes animate. The lambda
            // receives the status of the content it draws, so old and new states can both appear
            // during a transition.
            AnimatedContent(listStatus) { status ->
                reportListContent(
                    reports = uiState,
                    status = status,
                    filterQuery = filterQuery,
                )
            }
        }
    }

    /**
     * Download button for the report PDF; hidden while there is no report URL and disabled while
     * a download runs.
     */
    @Composable
    private fun RowScope.topBarActions(
        reportUrl: String?,
        screen: TelemedicineReportDetailScreen,
        settings: InpulseSettings,
        scope: CoroutineScope,
        viewModel: TelemedicineReportDetailViewModel,
        reportPdfState: ReportPdfState,
    ) {
        // A null or whitespace-only URL, such as "  ", returns before anything is drawn, so no
        // button appears.
        if (reportUrl.isNullOrBlank()) return
        InpTooltipView(contentDescription = stringResource(Res.string.download)) {
            // Disabled while ReportPdfState is Generating, so repeated taps cannot start another
            // export mid-download. The filename has no zero padding and no extension: a month of 3
            // gives Report_<type name>_3_<year>.
            IconButton(
                enabled = reportPdfState !is ReportPdfState.Generating,
                onClick = {
                    val filename = "Report_${screen.reportType.name}_${screen.reportMonth}_${screen.reportYear}"
                    perPlatformExportReport(settings, scope, reportUrl, filename) { url, path ->
                        viewModel.downloadReport(url, path)
                    }
                }
            ) {
                // No description here because the surrounding tooltip view already carries the
                // download label.
                Icon(painter = painterResource(Res.drawable.download), contentDescription = null)
            }
        }
    }
}

@Composable
private fun topBarNavigation(navigator: Navigator) {
    // Pops this screen off the navigator stack and returns to the previous one.
    IconButton(onClick = { navigator.pop() }) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

/**
 * The report narrowed down to the exams of the current list status, or a message or spinner for
 * the other states.
 */
@Composable
private fun AnimatedContentScope.reportListContent(
    reports: TelemedicineReviewDTO?,
    status: ReportDetailListStatus,
    filterQuery: String,
) {
    when (status) {
        // Nothing is drawn while the report itself is still null.
        is ReportDetailListStatus.Success -> reports?.let { dto ->
            val filteredReport = remember(dto, status.itemList) { dto.copy(exams = status.itemList) }
            // The copy is remembered against both the report and status.itemList, so it is rebuilt
            // only when one of them changes. Its exams are replaced by the status's item list.
            ReportDetailView(
                modifier = Modifier.fillMaxSize(),
                reportData = filteredReport,
                keyword = filterQuery,
            )
        }

        is ReportDetailListStatus.Error -> SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(Res.string.error_loading_reports),
        )

        // Empty and Loading are matched by identity without is, so they are single objects rather
        // than classes holding data.
        ReportDetailListStatus.Empty -> SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(Res.string.report_not_found),
        )

        ReportDetailListStatus.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Centers the spinner and its label as one group, spaced 8dp apart.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text(
                    text = stringResource(Res.string.loading_data),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
