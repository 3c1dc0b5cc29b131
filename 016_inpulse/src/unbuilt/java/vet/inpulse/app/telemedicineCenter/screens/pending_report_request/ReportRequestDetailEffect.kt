/*
 * Wires the pending report request detail screen's side effects, with launchAll starting two
 * independent coroutines in the caller's scope. One turns each view model notification into a
 * snackbar with its message and level. The other watches the ECG analysis event bus for the
 * screen's open report request and reacts to send-report messages.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class ReportRequestDetailEffect(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
    private val snackbarSender: AppSnackbarSender,
    private val analysisEventBus: EcgAnalysisEventBus,
    private val screen: TelemedicinePendingReportRequestDetailScreen,
    private val sendReportDialogController: DialogController,
){
    fun launchAll(scope: CoroutineScope) {
        // Separate launches keep a suspended snackbar send from holding up the event bus listener,
        // and the other way round.
        scope.launch {
            viewModel.notifications.collect { event ->
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = event.getMessage(),
                            level = event.level
                        )
                    )
                )
            }
        }

        scope.launch {
            analysisEventBus.observeEvents(screen.openReportRequestId) { event ->
                when (event) {
                    is EcgAnalysisAppEvent.SendReportMessage -> {
                        // The report is sent before the dialog closes, and every other event type
                        // is ignored.
                        viewModel.sendReport(event.message)
                        sendReportDialogController.close()
                    }
                    else -> Unit
                }
            }
        }
    }
}
