/*
 * Renders one telemedicine report request as a card chosen by its state: requested, canceled or
 * reported. The caller supplies callbacks typed to each state, and each card's parameterless
 * actions close over the smart-cast report so that the callback receives it. Only the reported
 * branch resolves a StringsRepository to format a date.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.repository.StringsRepository

@Composable
fun RemoteReportItemView(
    modifier: Modifier = Modifier,
    remoteReport: TelemedicineReportRequest,
    hasUnreadMessages: Boolean,
    onOpenChatRequest: (TelemedicineReportRequest.Reported) -> Unit,
    onOpenRequestedReportChatRequest: (TelemedicineReportRequest.Requested) -> Unit,
    onOpenPdfRequest: (TelemedicineReportRequest.Reported) -> Unit,
    onCancelRequest: (TelemedicineReportRequest.Requested) -> Unit,
) {
    // Each branch smart-casts remoteReport, so state-specific fields such as reason or reportDate
    // are readable. The canceled card gets no callbacks and no unread flag.
    when (remoteReport) {
        is TelemedicineReportRequest.Requested ->
            ReportRequestedCardView(
                modifier = modifier,
                clinicName = remoteReport.telemedicineCenterName,
                hasUnreadMessages = hasUnreadMessages,
                scheduleRequest = { onCancelRequest(remoteReport) },
                onOpenChatRequest = { onOpenRequestedReportChatRequest(remoteReport) },
            )

        is TelemedicineReportRequest.Canceled ->
            ReportCanceledCardView(
                modifier = modifier,
                clinicName = remoteReport.telemedicineCenterName,
                cancellationReasonCode = remoteReport.reason,
                cancellationReasonClarification = remoteReport.comment,
            )

        is TelemedicineReportRequest.Reported -> {
            // koinInject sits inside this branch, so the lookup runs only while a reported card is
            // being composed.
            val stringsRepository = koinInject<StringsRepository>()
            // The raw reportDate is turned into display text by the repository, not by the card.
            ReportReadyCardView(
                modifier = modifier,
                clinicName = remoteReport.telemedicineCenterName,
                reportDate = stringsRepository.getDate(remoteReport.reportDate),
                analystName = remoteReport.analystName,
                reportContent = remoteReport.comment,
                reportConclusion = remoteReport.conclusion,
                hasUnreadMessages = hasUnreadMessages,
                onOpenChatRequest = { onOpenChatRequest(remoteReport) },
                onOpenPdfRequest = { onOpenPdfRequest(remoteReport) },
            )
        }
    }
}
