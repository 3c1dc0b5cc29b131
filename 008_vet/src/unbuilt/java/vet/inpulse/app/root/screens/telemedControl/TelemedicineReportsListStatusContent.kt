/*
 * Renders the body of the telemedicine reports list according to the current list status: a report
 * list on success, a message with a retry button for the empty, no-internet and error states, and
 * a centered spinner while loading. The caller passes several Compose State holders rather than
 * plain values. Those read during composition (query, category, local date, refresh flag, PDF
 * state) recompose this content when they change. Those read only inside click lambdas (month-year
 * filter, filter set) are sampled when the user clicks. Opening a report pushes a detail screen on
 * the Voyager navigator, and downloading hands the URL to the platform export helper, which calls
 * back into the view model with the URL and a target path.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.no_reports_requested_in_period
import zalnenex.app.generated.resources.try_again

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.root.viewModels.telemedControl.ReportCategory
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportListStatus
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineReportsListView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.perPlatformExportReport

/**
 * Declared on ColumnScope so each branch can use Modifier.weight, letting the chosen view take the
 * leftover height of the parent column after its other children are measured.
 */
@Composable
internal fun ColumnScope.TelemedicineReportsListStatusContent(
    state: TelemedicineReportListStatus,
    viewModel: TelemedicineReportsViewModel,
    settings: InpulseSettings,
    scope: CoroutineScope,
    navigator: Navigator,
    screen: TelemedicineReportsListScreen,
    titleString: String,
    currentFilterDate: State<TelemedicineReportFilter.MonthYear?>,
    filterCategory: State<ReportCategory>,
    isRefreshing: State<Boolean>,
    reportPdfState: State<ReportPdfState>,
    filterQuery: State<String>,
    currentFilterLocalDate: State<LocalDate?>,
    filters: State<Set<TelemedicineReportFilter>>
) {
    // Each status maps to exactly one view. The three message branches differ only in their string
    // resource, and any payload carried by Error is not shown to the user.
    when (state) {
        is TelemedicineReportListStatus.Success -> TelemedicineReportsListView(
            modifier = Modifier.fillMaxWidth().weight(weight = 1f),
            isPdfGenerating = reportPdfState.value is ReportPdfState.Generating,
            filterQuery = filterQuery.value,
            filterCategory = filterCategory.value,
            filterDate = currentFilterLocalDate.value,
            reportList = state.itemList,
            onOpenReportClick = { id, cardioName, clinicName ->
                val filterDate = currentFilterDate.value
                if (filterDate != null) {
                    // Only reached when a month-year filter is set; with a null filter the click
                    // does nothing. The detail title is titleString, one space, then either the
                    // clinic or the cardiologist name, depending on the category.
                    when (filterCategory.value) {
                        // Clinic grouping labels the detail screen with clinicName and carries the
                        // filter's year and month so the detail screen can query the same period.
                        ReportCategory.CLINIC -> {
                            navigator.push(
                                TelemedicineReportDetailScreen(
                                    centerId = screen.centerId,
                                    reportId = id,
                                    title = "$titleString $clinicName",
                                    filterYear = filterDate.year,
                                    filterMonth = filterDate.month,
                                    group = ReportCategory.CLINIC,
                                )
                            )
                        }
                        // Same as the clinic case, but titled with cardioName and tagged
                        // CARDIOLOGIST. Any other category value hits the empty else branch, so
                        // the click is ignored.
                        ReportCategory.CARDIOLOGIST -> {
                            // Pushing adds the detail screen on top of this list, so going back
                            // returns here.
                            navigator.push(
                                TelemedicineReportDetailScreen(
                                    centerId = screen.centerId,
                                    reportId = id,
                                    title = "$titleString $cardioName",
                                    filterYear = filterDate.year,
                                    filterMonth = filterDate.month,
                                    group = ReportCategory.CARDIOLOGIST,
                                )
                            )
                        }
                        else -> {}
                    }
                }
            },
            onDownloadReportClick = {
                val currentDate = filters.value.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull()
                val fileName = if (currentDate != null) {
                    "Telemed_${currentDate.month}_${currentDate.year}"
                } else {
                    "Telemed_Report"
                }

                perPlatformExportReport(
                    settings = settings,
                    scope = scope,
                    url = it,
                    baseFileName = fileName,
                ) { url, path ->
                    viewModel.downloadReport(url, path)
                }
            },
        )
        // Retry goes to viewModel::onTryAgainClick. isRefreshing is passed so the message view can
        // reflect a reload that is already running.
        TelemedicineReportListStatus.Empty -> SimpleMessageView(
            modifier = Modifier.fillMaxWidth().weight(weight = 1f),
            message = stringResource(Res.string.no_reports_requested_in_period),
            isRefreshing = isRefreshing.value,
            retryButtonText = stringResource(Res.string.try_again),
            onRetryClick = viewModel::onTryAgainClick,
        )
        // Shown for the no-internet status, with the network error text but the same retry wiring
        // as the empty case.
        TelemedicineReportListStatus.NoInternet -> SimpleMessageView(
            modifier = Modifier.fillMaxWidth().weight(weight = 1f),
            message = stringResource(Res.string.error_api_network),
            isRefreshing = isRefreshing.value,
            retryButtonText = stringResource(Res.string.try_again),
            onRetryClick = viewModel::onTryAgainClick,
        )
        is TelemedicineReportListStatus.Error -> SimpleMessageView(
            modifier = Modifier.fillMaxWidth().weight(weight = 1f),
            message = stringResource(Res.string.error_loading_reports),
            isRefreshing = isRefreshing.value,
            retryButtonText = stringResource(Res.string.try_again),
            onRetryClick = viewModel::onTryAgainClick,
        )
        // The loading branch fills the available size and centers its content instead of using the
        // weighted width of the other branches.
        TelemedicineReportListStatus.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Spinner and label are stacked with 8 dp between them and centered horizontally.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Indeterminate spinner: no progress value is tracked for the list load.
                CircularProgressIndicator()
                // Loading label drawn in the theme's bodyMedium style.
                Text(
                    text = stringResource(Res.string.loading_data),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
