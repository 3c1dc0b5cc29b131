/*
 * Lays out the filter controls for pending report requests above a sorter-and-order picker in one
 * column. Filter changes go straight to the view model. A sorter or order change first records the
 * new choice, then re-sorts by pairing it with the other half read from its State. The content
 * only reads the given states and forwards user events.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

private class FiltersAndSortersContent(
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
    private val selectedOrderState: State<SorterOrder>,
    private val selectedSorterState: State<TelemedicineSorter>,
    private val filtersState: State<Set<TelemedicineFilter>>,
    private val telemedicineCentersState: State<List<IncloudTelemedicineCenterDTO>>,

) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            TelemedicineFiltersView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                isFlow = false,
                availableFilters = filtersState.value,
                telemedicineCenters = telemedicineCentersState.value,
                onFiltersChange = viewModel::changeFilter
            )
            // Every TelemedicineSorter entry is offered, and the title lambda does the same
            // resource lookup as SorterTitleLabel.
            SorterAndOrderView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                sorters = TelemedicineSorter.entries,
                currentSorter = selectedSorterState.value,
                currentOrder = selectedOrderState.value,
                sorterTitle = { stringResource(it.title) },
                onSorterChange = remember(selectedOrderState, viewModel) {{ newSorter ->
                    viewModel.changeSelectedSorter(newSorter)
                    // The order is read at call time, so switching sorter keeps whatever order is
                    // currently selected and sorts by the new sorter in that order.
                    viewModel.sortBy(TelemedicineSorterOrder(newSorter, selectedOrderState.value))
                }},
                onSorterOrderChange = remember(selectedSorterState, viewModel) {{ newOrder ->
                    viewModel.changeSelectedOrder(newOrder)
                    // This mirrors the sorter path: the new order is paired with the sorter
                    // selected at that moment, so sortBy always gets both current halves.
                    viewModel.sortBy(TelemedicineSorterOrder(selectedSorterState.value, newOrder))
                }}
            )
        }
    }
}
