/*
 * Shows the list of finished remote reports based on a ListStatus. A loading view covers Loading
 * and UnInitialized, and the no_exams_found message covers both Error and Empty. On Success it
 * shows the list view with the current selection and filter query. Picking a different item
 * records it as selected, pops any detail screen on top, and pushes a new detail screen for that
 * item through scope.onNextFrame.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_exams_found

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.telemedicineCenter.views.finished_remote_reports.TelemedicineFinishedRemoteReportsListView

/**
 * The selection is read through selectedItemIdState but written to viewModel.selectedItemId. The
 * navigator is used to swap the detail screen.
 */
private class TelemedicineFinishedRemoteReportsListContent(
    private val selectedItemIdState: State<Uuid?>,
    private val viewModel: TelemedicineFinishedRemoteReportsListViewModel,
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val filterQueryState: State<String>,
) {

    /**
     * The when expression covers every status and returns Unit. An Error looks the same to the
     * user as an Empty list.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        status: ListStatus<RemoteReportRequestItem.Finished, Set<TelemedicineFilter>, FinishedReportsSorterOrder, Unit>,
    ): Unit = when (status) {
        is ListStatus.Loading, ListStatus.UnInitialized -> SimpleLoadingView(
            modifier = Modifier.fillMaxSize()
        )

        is ListStatus.Error -> SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(Res.string.no_exams_found),
        )

        is ListStatus.Empty -> SimpleMessageView(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(Res.string.no_exams_found),
        )

        is ListStatus.Success -> TelemedicineFinishedRemoteReportsListView(
            modifier = Modifier.fillMaxSize(),
            itemList = status.itemList,
            selectedItemId = TelemedicineFinishedRemoteReportsListScreen.selectedItemId(selectedItemIdState),
            filterQuery = TelemedicineFinishedRemoteReportsListScreen.filterQuery(filterQueryState),
            onItemSelected = { itemId: Uuid ->
                if (TelemedicineFinishedRemoteReportsListScreen.selectedItemId(
                        selectedItemIdState
                    ) != itemId
                ) {
                    // Selecting the item that is already selected does nothing, so tapping it
                    // again never stacks a second detail screen.
                    viewModel.selectedItemId.update { itemId }
                    // The navigator pops only when the top screen is a detail screen, so the list
                    // screen itself is never removed. At most one detail screen stays above it.
                    if (navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                        navigator.pop()
                    }
                    // The push is scheduled through scope.onNextFrame instead of running straight
                    // after the pop.
                    scope.onNextFrame {
                        // The new screen takes the itemId captured by this lambda, not a fresh
                        // read of the selection state.
                        navigator.push(
                            TelemedicineFinishedRemoteReportDetailScreen(
                                selectedItemId = itemId
                            )
                        )
                    }
                }
            }
        )
    }

}
