/*
 * Provides a filter icon button as a composable function object. A click reads the shared
 * visibility flag and passes its opposite to the view model.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

private class FilterIconButton(
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
    private val showFilterState: State<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Toggles the filter panel visibility
        IconButton(onClick = {
            viewModel.showFilter(!showFilterState.value)
        }) {
            Icon(imageVector = Icons.Filled.FilterList, "")
        }
    }
}
