/*
 * Draws one row of a lazy list of telemedicine report requests. Each call takes the request at the
 * given index and hands it, with one unread-messages flag shared by every row and the stored
 * callbacks, to RemoteReportItemView.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.core.models.model.TelemedicineReportRequest

class EcgRemoteReportItemContent(
    private val items: List<TelemedicineReportRequest>,
    private val hasUnreadMessages: Boolean,
    private val onOpenChatRequest: (TelemedicineReportRequest) -> Unit,
    private val onOpenRequestedReportChatRequest: (TelemedicineReportRequest) -> Unit,
    private val onOpenEcgRemoteReportRequest: (TelemedicineReportRequest) -> Unit,
    private val onCancelEcgRemoteReportRequest: (TelemedicineReportRequest) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        itemIndex: Int
    ) = with(lazyItemScope) {
        // The index must be within items, or this throws.
        val remoteReport = items[itemIndex]
        // Remembered with only the callback as key, so the same wrapper instance survives
        // recomposition. The request is supplied by the view when it calls the wrapper, not bound
        // here.
        val onOpenEcgRemoteReport: (TelemedicineReportRequest) -> Unit = remember(onOpenEcgRemoteReportRequest) {
            { request -> onOpenEcgRemoteReportRequest(request) }
        }
        // The remaining callbacks are passed through without wrapping.
        RemoteReportItemView(
            modifier = Modifier,
            remoteReport = remoteReport,
            hasUnreadMessages = hasUnreadMessages,
            onOpenChatRequest = onOpenChatRequest,
            onOpenRequestedReportChatRequest = onOpenRequestedReportChatRequest,
            onOpenEcgRemoteReportRequest = onOpenEcgRemoteReport,
            onCancelEcgRemoteReportRequest = onCancelEcgRemoteReportRequest
        )
    }
}
