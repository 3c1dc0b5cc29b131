/*
 * Calls the list view model's refreshList(false) from a suspend extension on CoroutineScope, so it
 * can only run inside a coroutine.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel

internal class RefreshListAction(
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) {
    suspend fun CoroutineScope.invoke() = viewModel.refreshList(false)
}
