package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.core.client.acquisition.persistence.RecordingState

// Top-left row of the monitor top bar: record state, optional extra icons and the total time.
@Composable
private fun MonitorTopLeftButtonsContent(
    iconSize: Dp,
    recordingState: RecordingState,
    canRecord: Boolean,
    acquisitionTotalTime: String,
    buttonsColor: Color,
    showExtraIcons: Boolean,
    extraIcons: @Composable RowScope.() -> Unit,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedVisibilityScope,
    onRecordRequest: () -> Unit
) {
    // The 4.dp spacing sits between the record icon, the extra icons and the total time.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RecordStateIconView(
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            recordingState = recordingState,
            canRecord = canRecord,
            onRecordRequest = onRecordRequest
        )
        // Only the extra icons animate in and out with showExtraIcons; the record icon and total
        // time always stay in the row.
        AnimatedVisibility(
            visible = showExtraIcons
        ) {
            MonitorTopLeftButtonsExtraIcons(extraIcons, this)
        }
        MonitorAcquisitionTotalTime(acquisitionTotalTime, buttonsColor)
    }
}

/**
 * Lays the extra icons out in their own row, aligned to its top rather than centred like the left
 * row.
 */
@Composable
private fun MonitorTopMidButtonsExtraIcons(
    extraIcons: @Composable RowScope.() -> Unit,
    @Suppress("UNUSED_PARAMETER") animatedVisibilityScope: AnimatedVisibilityScope
) {
    Row(verticalAlignment = Alignment.Top) {
        extraIcons()
    }
}

@Composable
private fun MonitorTopMidSnoozeButton(
    onSnoozeAlertRequest: () -> Unit,
    inSnooze: Boolean,
    buttonsColor: Color
) {
    IconButton(
        onClick = onSnoozeAlertRequest
    ) {
        // contentDescription is null, so screen readers announce no label for this button's icon.
        Icon(
            imageVector = Icons.Default.Snooze,
            contentDescription = null,
            tint = if (inSnooze) buttonsColor.copy(alpha = .5f) else buttonsColor
        )
    }
}
