/*
 * Stacks a filter row above a sorter-and-order picker for the finished remote reports list, both
 * full width with 16 dp side padding. The current filters, centers, sorter and order arrive as
 * State objects and are read through helpers on TelemedicineFinishedRemoteReportsListScreen. User
 * choices go back to the view model. A sorter or order change both records the new choice and
 * requests a re-sort.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

@Composable
private fun TelemedicineFinishedRemoteReportsListScreenContent43(
    viewModel: TelemedicineFinishedRemoteReportsListViewModel,
    selectedOrder: State<SorterOrder>,
    selectedSorter: State<FinishedReportsSorter>,
    filters: State<Set<TelemedicineFilter>>,
    telemedicineCenters: State<List<IncloudTelemedicineCenterDTO>>,
) = Column {
    // The whole new filter set goes to changeFilter, and toReviewFilter is fixed to true here.
    TelemedicineFiltersView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        toReviewFilter = true,
        selectedFilters = TelemedicineFinishedRemoteReportsListScreen.contentFilters(filters),
        telemedicineCenters = TelemedicineFinishedRemoteReportsListScreen.contentTelemedicineCenters(telemedicineCenters),
        onSelect = { newFilters ->
            viewModel.changeFilter(newFilters)
        }
    )

    // Each callback builds a FinishedReportsSorterOrder from the value just picked plus the other
    // value read from its State. For example, choosing a new sorter pairs it with the currently
    // selected order. The picked value is passed directly, so the sort does not wait for the view
    // model's state to update. Labels come from each sorter's title resource, the same lookup
    // finishedReportsSorterTitle uses.
    SorterAndOrderView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        sorters = FinishedReportsSorter.entries,
        selectedSorter = TelemedicineFinishedRemoteReportsListScreen.contentSelectedSorter(
            selectedSorter
        ),
        selectedOrder = TelemedicineFinishedRemoteReportsListScreen.contentSelectedOrder(
            selectedOrder
        ),
        sorterTranslation = { stringResource(it.title) },
        selectSorter = { newSorter ->
            viewModel.changeSelectedSorter(newSorter)
            viewModel.sortBy(
                sorterOrder = FinishedReportsSorterOrder(
                    sorter = newSorter,
                    order = TelemedicineFinishedRemoteReportsListScreen.contentSelectedOrder(
                        selectedOrder
                    ),
                )
            )
        },
        selectOrder = { newOrder ->
            viewModel.changeSelectedOrder(newOrder)
            viewModel.sortBy(
                sorterOrder = FinishedReportsSorterOrder(
                    sorter = TelemedicineFinishedRemoteReportsListScreen.contentSelectedSorter(
                        selectedSorter
                    ),
                    order = newOrder,
                )
            )
        },
    )
}
