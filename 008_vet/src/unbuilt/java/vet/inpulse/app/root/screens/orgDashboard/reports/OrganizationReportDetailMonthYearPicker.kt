/*
 * Shows a month-year picker that starts at the current MonthYear filter, or at the current time if
 * none is set. A picked date's month and year replace any existing MonthYear in the filter set.
 * The new set goes to viewModel.changeFilter, and the picker is then hidden through
 * showDatePicker.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.app.registration.views.shared.MonthYearPickerView
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailFilter
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel

@Composable
fun OrganizationReportDetailMonthYearPicker(
    timeZone: TimeZone,
    filters: State<Set<OrganizationReportDetailFilter>>,
    viewModel: OrganizationReportDetailViewModel,
    currentFilterDate: State<OrganizationReportDetailFilter.MonthYear?>,
    showDatePicker: MutableState<Boolean>
) {
    // Recomputed when the filter changes; e.g. month 5, year 2023 yields midnight on 1 May 2023 in
    // timeZone, as epoch milliseconds.
    val initialDateMillis = remember(currentFilterDate.value) {
        currentFilterDate.value?.let { filter ->
            LocalDate(filter.year, filter.month, 1)
                .atStartOfDayIn(timeZone)
                .toEpochMilliseconds()
        } ?: Clock.System.now().toEpochMilliseconds()
    }

    // IntRange includes both ends, so 2030 can be chosen.
    val years = IntRange(2010, 2030)
    val onDateSelected = remember(timeZone, filters, viewModel) {
        { millis: Long ->
            val date = Instant.fromEpochMilliseconds(millis).toLocalDateTime(timeZone)

            // Replace any existing month/year filter with the selected one
            val currentFilters = filters.value
            // Removing before adding keeps at most one MonthYear while other filters remain; e.g.
            // {MonthYear(1, 2024), other} with a March 2024 pick becomes {other, MonthYear(3,
            // 2024)}.
            val newFilters = currentFilters
                .filterNot { it is OrganizationReportDetailFilter.MonthYear }
                .toSet() + OrganizationReportDetailFilter.MonthYear(date.month.number, date.year)

            viewModel.changeFilter(newFilters)

            showDatePicker.value = false
        }
    }

    MonthYearPickerView(
        onDateSelected = onDateSelected,
        initialDateMillis = initialDateMillis,
        yearRange = years
    )
}
