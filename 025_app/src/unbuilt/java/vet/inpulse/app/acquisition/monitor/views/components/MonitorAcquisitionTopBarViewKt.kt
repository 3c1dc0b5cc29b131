/*
 * Composable pieces for the monitor acquisition top bar. Private helpers turn State-held lists of
 * IconAction into icon buttons or dropdown menu items, and they read each list's value during
 * composition. MonitorTopMidButtons and MonitorTopRightButtons nest two AnimatedVisibility blocks:
 * isTopBarVisible shows or hides the whole group, and showExtraIcons toggles only the caller's
 * extraIcons slot. The snooze and settings buttons stay visible whenever the bar is visible.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.NotificationsPaused
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.alerts_are_snoozed
import zalnenex.app.generated.resources.snooze_alerts
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.BatteryInfoModel

/**
 * The when is used as an expression with no else branch, so it compiles only if Resource and Text
 * cover every IconAction. Resource resolves titleResource through stringResource, which is why
 * this must run in composition. Text returns its title unchanged.
 */
@Composable
private fun getDisplayText(action: IconAction): String {
    return when (action) {
        is IconAction.Resource -> stringResource(action.titleResource)
        is IconAction.Text -> action.title
    }
}

/**
 * Draws the icon at iconSize in buttonsColor. contentDescription is null, so the icon carries no
 * accessibility label of its own.
 */
@Composable
private fun leftIconContent(
    icon: IconAction.Resource,
    iconSize: Dp,
    buttonsColor: Color,
) {
    Icon(
        imageVector = icon.icon,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = buttonsColor
    )
}

/**
 * Draws the icon the same way as leftIconContent. It is kept separate for the mid buttons.
 */
@Composable
private fun midIconContent(
    icon: IconAction.Resource,
    iconSize: Dp,
    buttonsColor: Color,
) {
    Icon(
        imageVector = icon.icon,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = buttonsColor
    )
}

/**
 * Sets no tint, so the icon takes the surrounding content color rather than buttonsColor. The
 * label comes from getDisplayText and sits 4dp to the right of the icon.
 */
@Composable
private fun extraIconContent(
    icon: IconAction,
    iconSize: Dp,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = icon.icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
        )
        Text(
            text = getDisplayText(icon)
        )
    }
}

// A long click on the icon opens the debug values.
@Composable
private fun rightIconContent(
    icon: IconAction,
    onShowDebugValuesLongClick: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
) {
    // combinedClickable is applied before size, so both the tap and the long-press handlers sit on
    // the icon at iconSize. A tap runs icon.action.
    Icon(
        imageVector = icon.icon,
        contentDescription = null,
        modifier = Modifier
            .combinedClickable(
                onClick = icon.action,
                onLongClick = onShowDebugValuesLongClick
            )
            .size(iconSize),
        tint = buttonsColor
    )
}


@Composable
private fun RowScope.leftIconButtons(
    leftIconsCanHide: State<List<IconAction.Resource>>,
    iconSize: Dp,
    buttonsColor: Color,
) {
    // Reading value here ties recomposition to the State, so the row rebuilds when the list
    // changes. Each button is disabled while its action's processing flag is true.
    leftIconsCanHide.value.forEach {
        IconButton(
            onClick = it.action,
            enabled = !it.processing,
        ) {
            leftIconContent(it, iconSize, buttonsColor)
        }
    }
}

@Composable
private fun RowScope.midIconButtons(
    midIconsCanHide: State<List<IconAction.Resource>>,
    iconSize: Dp,
    buttonsColor: Color,
) {
    // Unlike the left buttons, these pass no enabled flag, so they stay tappable whatever
    // processing holds.
    midIconsCanHide.value.forEach {
        IconButton(
            onClick = it.action,
        ) {
            midIconContent(it, iconSize, buttonsColor)
        }
    }
}

@Composable
private fun ColumnScope.allIconsDropdownItems(
    allIconsCanHide: State<List<IconAction>>,
    iconSize: Dp
) {
    // Each action becomes one menu item. The ColumnScope receiver means this must be called inside
    // a column-based menu body. Tapping an item runs its action.
    allIconsCanHide.value.forEach {
        DropdownMenuItem(
            text = { extraIconContent(it, iconSize) },
            onClick = it.action
        )
    }
}


@Composable
private fun RowScope.rightIconButtons(
    rightIconsCanHide: State<List<IconAction>>,
    onShowDebugValuesLongClick: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color
) {
    // Both the IconButton and the combinedClickable inside rightIconContent are given it.action,
    // while only the inner one handles the long press.
    rightIconsCanHide.value.forEach {
        IconButton(
            onClick = it.action,
        ) {
            rightIconContent(it, onShowDebugValuesLongClick, iconSize, buttonsColor)
        }
    }
}

/**
 * The inSnooze flag picks both the tooltip text and the icon. For example, true gives
 * alerts_are_snoozed with NotificationsPaused, and false gives snooze_alerts with Snooze. The
 * snooze button always calls onSnoozeAlertRequest, whichever state it shows.
 */
@Composable
internal fun RowScope.MonitorTopMidButtons(
    isTopBarVisible: Boolean,
    buttonsColor: Color,
    inSnooze: Boolean,
    onSnoozeAlertRequest: () -> Unit,
    showExtraIcons: Boolean,
    extraIcons: @Composable RowScope.() -> Unit,
) {
    AnimatedVisibility(
        visible = isTopBarVisible,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            AnimatedVisibility(
                visible = showExtraIcons,
            ) {
                Row {
                    extraIcons()
                }
            }

            InpTooltipView(
                contentDescription = if (inSnooze)
                    stringResource(Res.string.alerts_are_snoozed)
                else stringResource(Res.string.snooze_alerts),
            ) {
                IconButton(onClick = onSnoozeAlertRequest) {
                    Icon(
                        imageVector = if (inSnooze) Icons.Default.NotificationsPaused else Icons.Default.Snooze,
                        contentDescription = null,
                        tint = buttonsColor,
                    )
                }
            }
        }
    }
}

/**
 * iconSize is applied only to the settings icon. The battery view and the extraIcons slot appear
 * only when showExtraIcons is true. The settings button calls onDeviceSelectionRequest.
 */
@Composable
internal fun MonitorTopRightButtons(
    isTopBarVisible: Boolean,
    buttonsColor: Color,
    iconSize: Dp,
    showExtraIcons: Boolean,
    batteryInfo: BatteryInfoModel?,
    onDeviceSelectionRequest: () -> Unit,
    extraIcons: @Composable RowScope.() -> Unit,
) {
    AnimatedVisibility(
        visible = isTopBarVisible,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AnimatedVisibility(
                visible = showExtraIcons,
            ) {
                // Battery status and the extra icons share one row
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null batteryInfo only leaves out the battery view. The extra icons are
                    // still drawn in the same row.
                    if (batteryInfo != null) {
                        BatteryInfoView(
                            batteryInfo = batteryInfo,
                            contentColor = buttonsColor,
                        )
                    }

                    extraIcons()
                }
            }

            IconButton(
                onClick = onDeviceSelectionRequest,
            ) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
            }
        }
    }
}
