/*
 * Turns each drug infusion list notification into a snackbar. Every event sends its message and
 * level, and only a deletion also gets an action button that calls back into the view model.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListNotification
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * The undo label comes in as text that is already resolved, so emit does no lookup for it.
 */
internal class MonitorDrugInfusionsListNotificationCollector(
    private val undoMessage: String,
    private val snackbarSender: AppSnackbarSender,
    private val viewModel: MonitorDrugInfusionsListViewModel,
) : FlowCollector<MonitorDrugInfusionsListNotification> {
    /**
     * This runs once for each collected event. Because send is awaited, the next event is not
     * handled until this one has been handed to the sender.
     */
    override suspend fun emit(event: MonitorDrugInfusionsListNotification) {
        when (event) {
            // A deletion offers an undo action that restores the removed infusion.
            is MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted -> {
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(
                            message = event.getMessage(),
                            actionLabel = undoMessage,
                            level = event.level,
                        ),
                        { viewModel.restoreDeletedDrugInfusion() },
                    ),
                )
            }

            else -> {
                // Every other event gets no action label and no callback.
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(
                            message = event.getMessage(),
                            level = event.level,
                        ),
                    ),
                )
            }
        }
    }
}
