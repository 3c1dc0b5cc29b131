/*
 * Wraps the month/year picker in a rounded, elevated Material 3 surface. It takes the current
 * month/year filter, time zone, filter set, view model and picker visibility flag, and passes all
 * of them unchanged to DatePickerContent, which it builds and invokes inside the surface.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

class DateFilterSurfaceContent(
    private val dateFilter: TelemedicineReportFilter.MonthYear?,
    private val timeZone: TimeZone,
    private val filters: State<Set<TelemedicineReportFilter>>,
    private val viewModel: TelemedicineReportsViewModel,
    private val showDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val shape = RoundedCornerShape(16.dp)
        // With the surface color, a tonalElevation of 6.dp tints the surface so the picker stands
        // apart from the content beneath it.
        Surface(
            shape = shape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            // A fresh DatePickerContent is built on each recomposition and called at once with ();
            // its remember calls still keep their values by position.
            DatePickerContent(
                dateFilter = dateFilter,
                timeZone = timeZone,
                filters = filters,
                viewModel = viewModel,
                showDatePicker = showDatePicker,
            )()
        }
    }
}
