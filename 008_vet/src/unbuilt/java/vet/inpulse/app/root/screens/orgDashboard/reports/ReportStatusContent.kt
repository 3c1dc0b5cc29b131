/*
 * Maps a report-detail status to one screen body: the report on success, a message with a retry
 * button for the empty, no-network and error cases, or a centered spinner while loading. Each
 * retry button is wired to a different view model method, one per status. Only remembered values
 * are kept between recompositions.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.no_reports_requested_in_period
import zalnenex.app.generated.resources.try_again

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailStatus
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel
import vet.inpulse.app.root.views.ReportDetailView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

// Renders the report detail body for each status; message views take the remaining height of the enclosing column.
@Composable
internal fun AnimatedContentScope.ReportStatusContent(
    status: OrganizationReportDetailStatus,
    columnScope: ColumnScope,
    viewModel: OrganizationReportDetailViewModel,
    uiState: TelemedicineReviewDTO?,
    filterQuery: String,
    isRefreshing: Boolean,
) {
    // Success and Error are matched by type, so they can carry data; Empty, NoInternet and Loading
    // are matched by equality.
    when (status) {
        is OrganizationReportDetailStatus.Success -> {
            // With no loaded report, the Success branch draws nothing.
            if (uiState != null) {
                // The copy is rebuilt only when the report or the status's item list changes;
                // otherwise the same instance is reused across recompositions.
                val filteredReport = remember(uiState, status.itemList) {
                    // Keeps every other field of the loaded report and swaps in the status's list;
                    // a report holding 10 items shown with a 3-item status list displays those 3.
                    uiState.copy(itemList = status.itemList)
                }
                ReportDetailView(
                    modifier = Modifier.fillMaxSize(),
                    report = filteredReport,
                    filterQuery = filterQuery,
                )
            }
        }

        // Empty uses the same message layout as the failure cases, with its own retry handler.
        OrganizationReportDetailStatus.Empty -> {
            // weight is only available inside ColumnScope, and this function's receiver is
            // AnimatedContentScope, hence with(columnScope); remembering the bound reference keyed
            // on viewModel passes the same callback object until the view model instance changes.
            SimpleMessageView(
                modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                label = stringResource(Res.string.no_reports_requested_in_period),
                isRefreshing = isRefreshing,
                actionLabel = stringResource(Res.string.try_again),
                onAction = remember(viewModel) { viewModel::retryFromEmpty },
            )
        }

        OrganizationReportDetailStatus.NoInternet -> {
            SimpleMessageView(
                modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                label = stringResource(Res.string.error_api_network),
                isRefreshing = isRefreshing,
                actionLabel = stringResource(Res.string.try_again),
                onAction = remember(viewModel) { viewModel::retryFromNoInternet },
            )
        }

        is OrganizationReportDetailStatus.Error -> {
            // The Error payload is not read here; only a fixed message is shown.
            SimpleMessageView(
                modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                label = stringResource(Res.string.error_loading_reports),
                isRefreshing = isRefreshing,
                actionLabel = stringResource(Res.string.try_again),
                onAction = remember(viewModel) { viewModel::retryFromError },
            )
        }

        // Loading ignores columnScope and isRefreshing and fills the whole available size instead
        // of taking a column weight.
        OrganizationReportDetailStatus.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Spinner above label, 8 dp apart, both centered horizontally; the outer Box
                // centers the pair vertically.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(Res.string.loading_data),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
