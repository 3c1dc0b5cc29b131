/*
 * Shows a month/year picker seeded from the current month/year filter. On a selection, it swaps
 * that filter in the view model's filter set and closes the picker. The month goes to the picker
 * as epoch milliseconds at the start of its first day in timeZone, and the picker's milliseconds
 * come back as a month and year in the same zone.
 */
package vet.inpulse.app.root.screens.telemedControl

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
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

class DatePickerContent(
    private val dateFilter: TelemedicineReportFilter.MonthYear?,
    private val timeZone: TimeZone,
    private val filters: State<Set<TelemedicineReportFilter>>,
    private val viewModel: TelemedicineReportsViewModel,
    private val showDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // With no filter, the picker starts at the current instant. The value is recomputed only
        // when dateFilter changes, so a new timeZone alone does not move it.
        val selectedMillis = remember(dateFilter) {
            dateFilter?.let {
                // Day 1 is used because the filter holds only a month and year; for example, month
                // 3 and year 2024 give midnight on 1 March 2024 in timeZone.
                LocalDate(it.year, it.month, 1)
                    .atStartOfDayIn(timeZone)
                    .toEpochMilliseconds()
            } ?: Clock.System.now().toEpochMilliseconds()
        }
        val yearRange = 2010..2030

        // Replaces any existing month/year filter with the picked one and closes the picker
        val onDateSelected = remember(timeZone, filters, viewModel) {
            { millis: Long ->
                val newDate = Instant.fromEpochMilliseconds(millis)
                    .toLocalDateTime(timeZone)
                // Every MonthYear entry is removed before the new one is added, so at most one
                // month/year filter remains and other filter kinds are kept as they are.
                val newSet = filters.value
                    .filterNot { it is TelemedicineReportFilter.MonthYear }
                    .toSet()
                    .plus(
                        TelemedicineReportFilter.MonthYear(
                            month = newDate.month.number,
                            year = newDate.year,
                        ),
                    )
                viewModel.changeFilter(newSet)
                // Clearing the shared flag lets whoever owns showDatePicker hide the picker.
                showDatePicker.value = false
            }
        }
        MonthYearPickerView(
            yearRange = yearRange,
            selectedDateMillis = selectedMillis,
            onDateSelected = onDateSelected,
        )
    }
}
