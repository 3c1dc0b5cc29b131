/*
 * Shows the cloud sync status panel in the drawer and wires its start, details, force and cancel
 * actions straight to the callbacks given at construction. All of its state comes from those
 * constructor values.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.core.client.cloudSync.SyncProgress

private class RootDrawerSyncItem(
    private val isTelemedicineCenter: Boolean,
    private val syncStatus: SyncProgress?,
    private val onStartSyncRequest: () -> Unit,
    private val onOpenSyncStatusDetailsRequest: () -> Unit,
    private val onForceSyncRequest: () -> Unit,
    private val onCancelSyncRequest: () -> Unit
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Emits nothing for a telemedicine center or when no progress is known. For example,
        // isTelemedicineCenter false with a non-null syncStatus draws the panel, while true draws
        // nothing whatever the status.
        if (!isTelemedicineCenter && syncStatus != null) {
            SyncStatusView(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 16.dp, end = 24.dp, bottom = 8.dp),
                progress = syncStatus,
                onStartSync = onStartSyncRequest,
                onOpenSyncStatusDetails = onOpenSyncStatusDetailsRequest,
                onForceSync = onForceSyncRequest,
                onCancelSync = onCancelSyncRequest
            )
        }
    }
}
