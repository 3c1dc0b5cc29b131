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

/**
 * A suspend function, because getString resolves the resource outside composition. The when has no
 * else branch, so a new notification kind will not compile until it gets a message here.
 */
private suspend fun PdfReportNotification.getMessage() = when (this) {
    PdfReportNotification.GeneratedPdfReportPdf -> getString(Res.string.generated_pdf)
    PdfReportNotification.FailedToOpenPdfReportPdf -> getString(Res.string.failed_to_open_report_pdf)
    PdfReportNotification.FailedToDownloadPdfReportPdf -> getString(Res.string.failed_to_download_report_pdf)
}

/**
 * Screen parameters must stay stable, since Voyager may restore the screen and rebuild the model
 * from them.
 */
class TelemedicineReportDetailScreen(
    private val centerId: Uuid,
    private val targetId: Uuid,
    private val title: String,
    private val year: Int,
    private val month: Int,
    private val category: ReportCategory,
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model across recompositions and navigation for this
        // screen, so the period and category passed in are read only when it is first created.
        val viewModel =
            rememberScreenModel {
                TelemedicineReportDetailViewModel(centerId, targetId, year, month, category)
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

        // The search box mirrors the first Query filter only; with no Query filter it shows an
        // empty string. derivedStateOf keeps the text from being recomputed unless the filter list
        // changes.
        val filterQuery by remember {
            derivedStateOf {
                filters
                    .filterIsInstance<TelemedicineReportDetailFilter.Query>()
                    .firstOrNull()
                    ?.query
                    .orEmpty()
            }
        }

        // Keyed on the view model, so the error collector starts once per screen model and is
        // restarted only if that model changes, not on every recomposition.
        LaunchedEffect(viewModel) {
            viewModel.error.collect { snackbarSender.sendErrorMessage(it.cause) }
        }

        val topBarFocusRequester = remember { FocusRequester() }

        LocalTopBarState.currentOrThrow.properties(
            title = title,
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
                query = filterQuery,
                placeholder = stringResource(Res.string.search_reports),
                focusRequester = topBarFocusRequester,
                onSearch = {
                    viewModel.apply {
                        // Existing Query filters are removed before the new one is added, so at
                        // most one Query filter is active and repeated searches replace the query
                        // instead of stacking.
                        clearFilter<TelemedicineReportDetailFilter.Query>()
                        applyFilter(TelemedicineReportDetailFilter.Query(it))
                    }
                },
            )

            // AnimatedContent is keyed on the list status alone, so switching between states
            // animates while report updates under the same status do not.
            AnimatedContent(listStatus) { status ->
                reportListContent(
                    reports = uiState,
                    status = status,
                    filterQuery = filterQuery,
                )
            }
        }
    }
}
