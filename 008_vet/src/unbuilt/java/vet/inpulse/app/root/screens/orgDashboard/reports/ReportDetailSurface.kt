/*
 * Draws the organization report detail inside a rounded, tonally elevated Surface. The caller's
 * time zone, view model and state holders are handed to ReportDetailBody unchanged. The holders
 * are passed as State objects, not their current values, so the body reads them itself and
 * recomposes when they change. The date-picker flag is writable, so the body can open or close the
 * picker.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailFilter
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel

private class ReportDetailSurface(
    private val timeZone: TimeZone,
    private val filtersDelegate: State<Set<OrganizationReportDetailFilter>>,
    private val viewModel: OrganizationReportDetailViewModel,
    private val currentFilterDateDelegate: State<OrganizationReportDetailFilter.MonthYear>,
    private val showDatePickerDelegate: MutableState<Boolean>,
) {
    /**
     * Content takes no Modifier parameter, so a caller cannot size or place this surface; the
     * suppression silences the lint rule that expects one.
     */
    @Suppress("ktlint:compose:modifier-missing-check")
    @Composable
    fun Content() {
        val shape = RoundedCornerShape(16.dp)

        // Rounded, slightly elevated card hosting the report detail body
        Surface(
            shape = shape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            // Every argument goes through as given, so filter and date changes reach the body
            // through the State objects rather than through this class.
            ReportDetailBody(
                timeZone = timeZone,
                filtersDelegate = filtersDelegate,
                viewModel = viewModel,
                currentFilterDateDelegate = currentFilterDateDelegate,
                showDatePickerDelegate = showDatePickerDelegate,
            )
        }
    }
}
