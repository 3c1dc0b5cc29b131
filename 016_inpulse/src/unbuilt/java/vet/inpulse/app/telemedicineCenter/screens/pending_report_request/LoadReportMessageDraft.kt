/*
 * Restores the saved message draft for the screen's report request into the message state.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.MutableState
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache

internal suspend fun loadReportMessageDraft(
    fileCache: EcgAnalysisFileCache,
    screen: SendReportScreen,
    messageState: MutableState<String>,
) {
    // When no draft is cached, the current message is left unchanged.
    fileCache.loadReportMessageDraft(screen.reportRequestId)?.let { draft ->
        messageState.value = draft
    }
}
