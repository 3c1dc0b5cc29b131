/*
 * Shows a sync status panel built from a single SyncProgress value. It has a status row (icon,
 * label and a percentage while running), an action row whose buttons change with the state, and a
 * force-sync button shown only in experimental mode. SyncStatusView turns the status into a label
 * and three booleans: running, has errors and completed successfully. Both rows branch on those
 * booleans in the same priority order, running first, then errors, then the default. The view
 * keeps no state of its own beyond what it derives from syncStatus. Every button only invokes one
 * of the callbacks passed in by the caller.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.surfaceColorAtElevation
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.details
import zalnenex.app.generated.resources.pending_sync
import zalnenex.app.generated.resources.retry
import zalnenex.app.generated.resources.sync
import zalnenex.app.generated.resources.sync_failed
import zalnenex.app.generated.resources.synced
import zalnenex.app.generated.resources.syncing
import kotlin.math.ceil
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.analytics.onClickAnalyticsEvent
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.shared.utils.toString

/**
 * The caller owns all sync actions. Retry and Sync both go to onStartSyncRequest, Cancel to
 * onCancelSyncRequest, Details to onOpenSyncStatusDetailsRequest and Force Sync to
 * onForceSyncRequest.
 */
@Composable
fun SyncStatusView(
    modifier: Modifier,
    syncStatus: SyncProgress,
    onStartSyncRequest: () -> Unit,
    onOpenSyncStatusDetailsRequest: () -> Unit,
    onForceSyncRequest: () -> Unit,
    onCancelSyncRequest: () -> Unit,
) {
    // The labels are resolved here because stringResource is composable and cannot be called
    // inside the non-composable derivedStateOf lambdas below.
    val pendingSyncLabel = stringResource(Res.string.pending_sync)
    val syncingLabel = stringResource(Res.string.syncing)
    val syncedLabel = stringResource(Res.string.synced)
    val syncFailedLabel = stringResource(Res.string.sync_failed)

    // Keying remember on syncStatus rebuilds the derived value whenever a different status object
    // arrives. Idle and Interrupted share the pending label.
    val statusText: String by remember(syncStatus) {
        derivedStateOf {
            when (syncStatus) {
                SyncProgress.Idle,
                is SyncProgress.Interrupted,
                -> pendingSyncLabel

                is SyncProgress.Running -> syncingLabel
                is SyncProgress.Completed -> syncedLabel
                is SyncProgress.Failed -> syncFailedLabel
            }
        }
    }
    val isRunning by remember(syncStatus) { derivedStateOf { syncStatus is SyncProgress.Running } }
    // A Completed status whose success flag is false counts as an error here. It gets the error
    // icon and the Retry and Details buttons, while statusText still shows the synced label.
    val hasErrors by remember(syncStatus) { derivedStateOf { getHasErrors(syncStatus) } }
    val completedSuccessfully by remember(syncStatus) { derivedStateOf { getCompletedSuccessfully(syncStatus) } }

    // Only Failed switches to the error colour, so a Completed status with success false keeps the
    // onSurface tint on its error icon.
    val contentColor = if (syncStatus is SyncProgress.Failed) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    val iconSize = 18.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // This is null for every state except Running. It is used as a fraction, multiplied by 100
        // for the percentage text and passed straight to the linear bar.
        val progress = (syncStatus as? SyncProgress.Running)?.progress
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Running is checked before errors, so the spinner always wins. The else branch covers
            // Idle and Interrupted, which show the plain sync icon.
            when {
                isRunning -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(iconSize),
                        color = contentColor,
                    )
                }

                hasErrors -> {
                    Icon(
                        imageVector = Icons.Default.Error,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor,
                    )
                }

                completedSuccessfully -> {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor,
                    )
                }

                else -> {
                    Icon(
                        imageVector = Icons.Default.Sync,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = contentColor,
                    )
                }
            }

            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyMedium,
            )

            if (isRunning) {
                Text(
                    text = "${ceil(progress?.times(100) ?: 0f).toString(0)}%",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Retry and the default Sync button trigger the same callback and differ only in
            // label, icon and the absence of an icon on Retry. Cancel replaces both while a sync
            // is running.
            when {
                isRunning -> {
                    TextButton(
                        modifier = Modifier.onClickAnalyticsEvent("drawer_cancel_sync"),
                        onClick = onCancelSyncRequest,
                    ) {
                        Text(
                            text = stringResource(Res.string.cancel),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                hasErrors -> {
                    TextButton(
                        modifier = Modifier.onClickAnalyticsEvent("drawer_start_sync"),
                        onClick = onStartSyncRequest,
                    ) {
                        Text(
                            text = stringResource(Res.string.retry),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                else -> {
                    TextButton(
                        modifier = Modifier.onClickAnalyticsEvent("drawer_start_sync"),
                        onClick = onStartSyncRequest,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Sync,
                            contentDescription = null,
                            modifier = Modifier
                                .size(iconSize)
                                .padding(end = 4.dp),
                        )

                        Text(
                            text = stringResource(Res.string.sync),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // With SpaceBetween arrangement, Details is pushed away from the main action button,
            // and it appears only when hasErrors is true.
            if (hasErrors) {
                TextButton(
                    modifier = Modifier.onClickAnalyticsEvent("drawer_open_sync_status_details"),
                    onClick = onOpenSyncStatusDetailsRequest,
                ) {
                    Text(
                        text = stringResource(Res.string.details),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // This fixed 8dp gap always precedes the progress bar, which then fills the remaining
            // row width.
            Spacer(modifier = Modifier.width(8.dp))

            if (isRunning) {
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    trackColor = MaterialTheme.colorScheme.surfaceColorAtElevation(3.dp),
                )
            }
        }

        // The flag is read from a composition local, so the force-sync button appears or
        // disappears with whatever LocalAppFlags the surrounding tree provides.
        val flags = LocalAppFlags.current

        // Unlike the other buttons, this one carries no analytics modifier and uses a literal
        // label rather than a string resource.
        if (flags.experimentalMode) {
            TextButton(
                onClick = onForceSyncRequest,
            ) {
                Text(
                    text = "Force Sync",
                )
            }
        }
    }
}

/**
 * Failed always counts as an error, Completed only when its success flag is false, and Running,
 * Idle and Interrupted never do.
 */
private fun getHasErrors(syncStatus: SyncProgress): Boolean {
    return when (syncStatus) {
        is SyncProgress.Completed -> !syncStatus.success
        is SyncProgress.Failed -> true
        else -> false
    }
}

private fun getCompletedSuccessfully(syncStatus: SyncProgress): Boolean {
    // This is true only for a Completed status with success set. Every other state, including a
    // Completed status with success false, yields false.
    return (syncStatus as? SyncProgress.Completed)?.success ?: false
}
