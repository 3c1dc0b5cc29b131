/*
 * Renders a sync status panel from a SyncProgress value, the last sync time and a pending-changes
 * flag. Three derived flags (isRunning, completedWithErrors, completedSuccessfully) and a
 * priority-ordered label choose which icon, text, buttons and progress bar appear. The composable
 * keeps no state of its own: every user action is reported through one of the four callbacks, and
 * most buttons tag their clicks with an analytics event name. The two private extension properties
 * at the end classify a SyncProgress, and the flags and label are built on them.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.force_sync
import zalnenex.app.generated.resources.pending_sync
import zalnenex.app.generated.resources.retry
import zalnenex.app.generated.resources.sync
import zalnenex.app.generated.resources.sync_details
import zalnenex.app.generated.resources.sync_failed
import zalnenex.app.generated.resources.synced_at
import zalnenex.app.generated.resources.syncing
import kotlin.math.ceil
import kotlin.time.Instant
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.analytics.onClickAnalyticsEvent
import vet.inpulse.app.util.formatTime
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.shared.utils.toString

/**
 * The caller owns all sync state and passes it in each time. Running takes precedence over every
 * other state, then errors, then success, with a plain sync icon as the fallback.
 */
@Composable
fun SyncStatusView(
    modifier: Modifier,
    syncStatus: SyncProgress,
    lastSyncedAt: Instant?,
    hasPendingChanges: Boolean,
    onStartSyncRequest: () -> Unit,
    onOpenSyncStatusDetailsRequest: () -> Unit,
    onForceSyncRequest: () -> Unit,
    onCancelSyncRequest: () -> Unit,
) {
    val pendingSyncText = stringResource(Res.string.pending_sync)
    val syncingText = stringResource(Res.string.syncing)
    val syncFailedText = stringResource(Res.string.sync_failed)
    // Resolved on every recomposition whichever state is shown, though statusText only uses it for
    // a Completed status that has no errors and no pending changes.
    val syncedAtText = stringResource(
        Res.string.synced_at,
        lastSyncedAt?.let { formatTime(it) } ?: ""
    )

    // Null for any status other than Running; the percentage text and the bar both fall back to
    // 0f.
    val progress = (syncStatus as? SyncProgress.Running)?.progress
    // derivedStateOf reads only a plain parameter here, not snapshot state, so the remember key is
    // what rebuilds the value when a new syncStatus arrives.
    val isRunning by remember(syncStatus) {
        derivedStateOf {
            syncStatus is SyncProgress.Running
        }
    }

    // True for Failed and for a Completed status whose success is false.
    val completedWithErrors by remember(syncStatus) {
        derivedStateOf {
            syncStatus.hasErrors
        }
    }

    // Pending changes suppress the success state. Completed(success = true) with hasPendingChanges
    // = true gives false, so the check icon is not shown.
    val completedSuccessfully by remember(syncStatus, hasPendingChanges) {
        derivedStateOf {
            syncStatus.completedSuccessfully && !hasPendingChanges
        }
    }

    // Every resolved string is a key, so the label is rebuilt when a string or the formatted sync
    // time changes, not only when the status changes.
    val statusText by remember(
        syncStatus,
        hasPendingChanges,
        syncedAtText,
        pendingSyncText,
        syncingText,
        syncFailedText
    ) {
        derivedStateOf {
            // Order decides the label. Running wins, then failure, then pending changes, and only
            // then the synced-at text. For example, Completed(success = true) with pending changes
            // shows the pending text, while Completed(success = false) with pending changes shows
            // the failure text.
            when {
                syncStatus is SyncProgress.Running -> syncingText
                syncStatus is SyncProgress.Failed -> syncFailedText
                syncStatus.hasErrors -> syncFailedText
                hasPendingChanges -> pendingSyncText
                syncStatus is SyncProgress.Completed -> syncedAtText
                else -> pendingSyncText
            }
        }
    }

    val verticalGap = 8.dp
    // Only Failed switches to the error colour. An unsuccessful Completed still shows the error
    // icon, but in onSurface.
    val contentColor = if (syncStatus is SyncProgress.Failed) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    val iconSize = 18.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(verticalGap),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The branch order matches the label's priority. With Completed success plus pending
            // changes, no earlier branch matches, so the sync icon is drawn next to the pending
            // text.
            when {
                isRunning -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(iconSize),
                        color = contentColor
                    )
                }

                completedWithErrors -> {
                    Icon(
                        imageVector = Icons.Default.Error,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor
                    )
                }

                completedSuccessfully -> {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor
                    )
                }

                else -> {
                    Icon(
                        imageVector = Icons.Default.Sync,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor
                    )
                }
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyMedium
            )
            if (isRunning) {
                // Progress is scaled by 100 and rounded up, so any started fraction shows at least
                // 1%. For example, 0.423 gives 42.3, ceil gives 43, and the text reads "43%".
                val progressText = ceil((progress ?: 0f) * 100f).toString(0)
                Text(
                    text = "$progressText%",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

        }
        // This row holds the primary action on the left. SpaceBetween pushes the details button,
        // spacer and bar apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Retry and Sync both call onStartSyncRequest with the same analytics tag; only their
            // label differs.
            if (isRunning) {
                TextButton(
                    onClick = onCancelSyncRequest,
                    modifier = Modifier.onClickAnalyticsEvent("drawer_cancel_sync")
                ) {
                    Text(
                        text = stringResource(Res.string.cancel),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

            } else if (completedWithErrors) {
                TextButton(
                    onClick = onStartSyncRequest,
                    modifier = Modifier.onClickAnalyticsEvent("drawer_start_sync")
                ) {
                    Icon(
                        Icons.Default.Sync,
                        null,
                        modifier = Modifier.size(iconSize).padding(end = 4.dp),
                    )
                    Text(
                        text = stringResource(Res.string.retry),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                TextButton(
                    onClick = onStartSyncRequest,
                    modifier = Modifier.onClickAnalyticsEvent("drawer_start_sync")
                ) {
                    Icon(
                        Icons.Default.Sync,
                        null,
                        modifier = Modifier.size(iconSize).padding(end = 4.dp),
                    )
                    Text(
                        text = stringResource(Res.string.sync),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The details entry appears only in the error state, alongside Retry.
            if (completedWithErrors) {
                TextButton(
                    onClick = onOpenSyncStatusDetailsRequest,
                    modifier = Modifier.onClickAnalyticsEvent("drawer_open_sync_status_details")
                ) {
                    Text(
                        text = stringResource(Res.string.sync_details),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Placed in every state, even when no bar follows it.
            Spacer(Modifier.width(8.dp))
            // The lambda form reads progress at draw time. A null value shows an empty bar instead
            // of failing.
            if (isRunning) {
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    trackColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp)
                )
            }
        }

        // Shown only when the experimental app flag is on. Unlike the other buttons, this one
        // carries no analytics modifier.
        if (LocalAppFlags.current.experimentalMode) {
            TextButton(
                onClick = onForceSyncRequest
            ) {
                Text(
                    text = stringResource(Res.string.force_sync),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

        }
    }
}

/**
 * True for Failed and for an unsuccessful Completed. Running and any other subtype give false.
 */
private val SyncProgress.hasErrors: Boolean
    get() = when(this) {
        is SyncProgress.Completed -> !success
        is SyncProgress.Failed -> true
        else -> false
    }

/**
 * Not the complement of hasErrors: Running, and any subtype other than Completed or Failed, is
 * false for both properties.
 */
private val SyncProgress.completedSuccessfully: Boolean
    get() = when (this) {
        is SyncProgress.Completed -> success
        else -> false
    }
