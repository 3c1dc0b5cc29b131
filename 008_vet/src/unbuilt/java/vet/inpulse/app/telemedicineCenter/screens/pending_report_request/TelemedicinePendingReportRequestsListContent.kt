/*
 * Shows the pending report requests as loading, grouped-list, empty or error views, based on the
 * list status it is given. On success, the items are grouped by telemedicine center and handed to
 * the list view. The current selection and filter query come from State objects that are read
 * during composition. Picking a new item writes its id to the view model and opens a detail screen
 * on the navigator, replacing any detail screen already on top.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_exams_found

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.TelemedicinePendingReportRequestsListView

/**
 * The two State delegates are read through value inside composition, so a change to either one
 * recomposes this content.
 */
private class TelemedicinePendingReportRequestsListContent(
    private val selectedItemIdDelegate: State<Uuid?>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val filterQueryDelegate: State<String>,
) {

    /**
     * Maps each ListStatus case to exactly one full-size view.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        status: ListStatus<
                RemoteReportRequestItem.Pending,
                out Set<TelemedicineFilter>,
                TelemedicineSorterOrder,
                Unit>,
    ) {
        // Loading and UnInitialized share the spinner, while Empty and Error show the same
        // no-exams message.
        when (status) {
            is ListStatus.Loading, ListStatus.UnInitialized -> SimpleLoadingView(
                modifier = Modifier.fillMaxSize(),
            )
            is ListStatus.Success -> {
                // Items are grouped by their telemedicine center, recomputed only when the list changes
                val groupedList = remember(status.itemList) {
                    // groupBy keeps first-appearance order, so items A(c1), B(c2), C(c1) become
                    // {c1: [A, C], c2: [B]}, where equal center keys merge into one group.
                    status.itemList.groupBy {
                        TelemedicineCenterItem(
                            id = it.telemedicineCenterId,
                            name = it.telemedicineCenterName,
                            pictureUrl = it.telemedicineCenterPictureUrl,
                        )
                    }
                }

                TelemedicinePendingReportRequestsListView(
                    modifier = Modifier.fillMaxSize(),
                    itemsByTelemedicineCenter = groupedList,
                    selectedItemId = selectedItemIdDelegate.value,
                    filterQuery = filterQueryDelegate.value,
                    onItemSelected = { newSelectedItemId ->
                        val selectedItemId = selectedItemIdDelegate.value

                        if (selectedItemId != newSelectedItemId) {
                            // Clicking the already selected item is skipped entirely, so it
                            // neither pushes again nor flickers the detail screen.
                            viewModel.selectedItemId.update { newSelectedItemId }
                            // Popping an existing detail screen first keeps at most one detail
                            // screen on top, instead of stacking one per click.
                            if (navigator.lastItemOrNull is TelemedicinePendingReportRequestDetailScreen)
                                navigator.pop()

                            // The push is deferred through onNextFrame rather than done in the
                            // same callback as the pop.
                            scope.onNextFrame {
                                navigator push TelemedicinePendingReportRequestDetailScreen(newSelectedItemId)
                            }
                        }
                    }
                )
            }
            is ListStatus.Empty -> SimpleMessageView(
                modifier = Modifier.fillMaxSize(),
                message = stringResource(Res.string.no_exams_found),
            )
            is ListStatus.Error -> SimpleMessageView(
                modifier = Modifier.fillMaxSize(),
                message = stringResource(Res.string.no_exams_found),
            )
        }
    }
}
