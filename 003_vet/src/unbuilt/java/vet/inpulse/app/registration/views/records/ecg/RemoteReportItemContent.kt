/*
 * Composable item renderer for a lazy list of telemedicine report requests: for a given index it
 * picks that request and draws a RemoteReportItemView with it. The unread-messages flag is shared
 * by every row. The callbacks are passed through directly, apart from the PDF one, which goes
 * behind a remembered wrapper.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.core.models.model.TelemedicineReportRequest

@Suppress("ParamsComparedByRef")
internal class RemoteReportItemContent(
    private val items: List<TelemedicineReportRequest>,
    private val hasUnreadMessages: Boolean,
    private val onOpenChatRequest: (TelemedicineReportRequest) -> Unit,
    private val onOpenRequestedReportChatRequest: (TelemedicineReportRequest) -> Unit,
    private val onOpenEcgRemoteReportRequest: (TelemedicineReportRequest) -> Unit,
    private val onCancelEcgRemoteReportRequest: (TelemedicineReportRequest) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws when index falls outside items, so the list's item count must match items.size.
        val remoteReport = items[index]

        // Keyed only on the outer callback, not the row, because the view hands the request back
        // itself; the wrapper stays the same across recompositions until the callback changes.
        val onOpenReport: (TelemedicineReportRequest) -> Unit =
            remember(onOpenEcgRemoteReportRequest) {
                { request -> onOpenEcgRemoteReportRequest(request) }
            }

        RemoteReportItemView(
            modifier = Modifier,
            remoteReport = remoteReport,
            hasUnreadMessages = hasUnreadMessages,
            onOpenChatRequest = onOpenChatRequest,
            onOpenRequestedReportChatRequest = onOpenRequestedReportChatRequest,
            onOpenPdfRequest = onOpenReport,
            onCancelRequest = onCancelEcgRemoteReportRequest,
        )
    }
}
