/*
 * Shows the cloud sync status panel in the drawer. It forwards four user actions (start, force,
 * cancel and open details) to callbacks supplied at construction. Every value is a constructor
 * val, so the panel shows the status that was current when the instance was built.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.core.client.cloudSync.SyncProgress

/**
 * The callbacks are never invoked here. They pass unchanged to SyncStatusView, which decides when
 * each one fires.
 */
internal class RootDrawerSyncStatusItem(
    private val isTelemedicineCenter: Boolean,
    private val syncStatus: SyncProgress?,
    private val onStartSyncRequest: () -> Unit,
    private val onOpenSyncStatusDetailsRequest: () -> Unit,
    private val onForceSyncRequest: () -> Unit,
    private val onCancelSyncRequest: () -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Telemedicine centers do not show the cloud sync status
        if (!isTelemedicineCenter && syncStatus != null) {
            // Example: an instance that is not a telemedicine center and has a non-null status
            // draws the panel with 16dp start, 24dp end and 8dp bottom padding. Either a center or
            // a null status emits nothing.
            SyncStatusView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 24.dp, bottom = 8.dp),
                syncStatus = syncStatus,
                onStartSyncRequest = onStartSyncRequest,
                onOpenSyncStatusDetailsRequest = onOpenSyncStatusDetailsRequest,
                onForceSyncRequest = onForceSyncRequest,
                onCancelSyncRequest = onCancelSyncRequest
            )
        }
    }
}
