/*
 * Draws a filter-list icon button whose click asks the view model to flip the filter panel's
 * visibility.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

/**
 * The new visibility is the negation of what contentShowFilter returns for the passed state, read
 * at click time, so the button keeps no state of its own.
 */
@Composable
private fun TelemedicineFinishedRemoteReportsListScreenContent42(
    viewModel: TelemedicineFinishedRemoteReportsListViewModel,
    showFilter: State<Boolean>,
) = IconButton(
    onClick = {
        viewModel.showFilter(!TelemedicineFinishedRemoteReportsListScreen.contentShowFilter(showFilter))
    }
) {
    Icon(Icons.Default.FilterList, contentDescription = null)
}
