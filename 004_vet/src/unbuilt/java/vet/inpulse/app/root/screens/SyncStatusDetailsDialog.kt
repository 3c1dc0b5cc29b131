/*
 * Shows sync progress details in a dialog, with a close callback that goes through the dialog
 * controller.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.root.views.SyncStatusDetailsView
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.core.client.cloudSync.SyncProgress

@Composable
fun SyncStatusDetailsDialog(
    defaultDialogModifier: Modifier,
    syncStatusDetailsDialogController: DialogController,
    syncStatus: State<SyncProgress?>,
) {
    // Reading syncStatus.value here subscribes this composable, so it recomposes on each progress
    // change. A null status is passed through unchanged.
    SyncStatusDetailsView(
        modifier = defaultDialogModifier,
        onClose = remember(syncStatusDetailsDialogController) { {
            syncStatusDetailsDialogController.closeOrLog()
        } },
        syncProgress = syncStatus.value,
    )
}
