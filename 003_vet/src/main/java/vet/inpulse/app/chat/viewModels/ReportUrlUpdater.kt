package vet.inpulse.app.chat.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.TelemedicineReportRequest

/**
 * Updates the report url from lists of [TelemedicineReportRequest] for the given [recId].
 */
internal class ReportUrlUpdater(
    private val viewModel: ChatConversationViewModel,
    private val recId: Uuid
) {
    /**
     * Finds the matching [TelemedicineReportRequest.Reported] entry within a batch emission,
     * and publishes its url or nulls [_reportUrl] if none exists yet.
     */
    fun update(reports: List<TelemedicineReportRequest>) {
        // The first matching entry wins, so with duplicate reported entries for this record, later
        // ones are ignored.
        val result = reports.find {
            it.recordId == recId && it is TelemedicineReportRequest.Reported
        } as? TelemedicineReportRequest.Reported
        // A batch with no reported entry for this record clears any url previously published.
        viewModel._reportUrl.update { result?.url }
    }
}
