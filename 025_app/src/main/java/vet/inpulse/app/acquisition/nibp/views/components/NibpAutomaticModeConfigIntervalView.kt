/*
 * Two Compose views for setting up automatic NIBP measurement. The first shows a bold time label
 * and two filter chips that switch the mode between fixed interval and sleep interval. Switching
 * keeps the current interval and reports the new mode through the callback. The second shows the
 * chosen interval in whole minutes, with an arrow that turns while its menu of 2 to 15 minute
 * choices is open. Neither view stores the mode or interval: the caller must pass the updated
 * value back for a new selection to appear.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.invalid_mode
import zalnenex.app.generated.resources.time_text
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.theme.acquisitionColorsStyle

@Composable
fun NibpAutomaticModeConfigIntervalView(
    modifier: Modifier = Modifier,
    mode: NibpMode,
    onConfigurationChanged: (NibpMode) -> Unit,
) {
    // Only Manual turns this off, and then both chips are disabled; FixedInterval and
    // SleepInterval both enable them.
    val isAuto = mode != NibpMode.Manual
    // The interval is carried into whichever chip is clicked, so switching from FixedInterval(5
    // min) to sleep sends SleepInterval(5 min). Disabled chips in Manual do not send the 2-minute
    // fallback.
    val initialInterval = when (mode) {
        is NibpMode.FixedInterval -> mode.interval
        is NibpMode.SleepInterval -> mode.interval
        NibpMode.Manual -> 2.minutes
    }
    var dialogWidth by remember { mutableStateOf(0.dp) }

    // This is a local composable, so it reads mode, initialInterval and isAuto from the enclosing
    // call; the caller here passes Arrangement.Start.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun getSelectorContent(
        horizontalArrangement: Arrangement.Horizontal,
    ) {
        Text(
            text = stringResource(Res.string.time_text),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Clicking the chip that is already selected still calls the callback with the same
            // mode and interval.
            ElevatedFilterChip(
                selected = mode is NibpMode.FixedInterval,
                onClick = { onConfigurationChanged(NibpMode.FixedInterval(initialInterval)) },
                label = { Text("Fixo") },
                enabled = isAuto,
                leadingIcon = {
                    if (mode is NibpMode.FixedInterval) {
                        Icon(
                            imageVector = Icons.Default.Done,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            )
            Spacer(modifier = Modifier.width(4.dp))
            ElevatedFilterChip(
                selected = mode is NibpMode.SleepInterval,
                onClick = { onConfigurationChanged(NibpMode.SleepInterval(initialInterval)) },
                label = { Text("Repouso") },
                enabled = isAuto,
                leadingIcon = {
                    if (mode is NibpMode.SleepInterval) {
                        Icon(
                            imageVector = Icons.Default.Done,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            )
            Spacer(modifier = Modifier.width(4.dp))

            stringResource(Res.string.invalid_mode)
        }
    }

    Column(modifier = modifier) {
        getSelectorContent(Arrangement.Start)
    }
}

/**
 * The menu is laid out inside an ExposedDropdownMenuBox, which the Material3 API marks
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NibpAutomaticModeDropdownView(
    modifier: Modifier = Modifier,
    isEnabled: Boolean,
    selectedIntervalTime: Duration,
    onSelectIntervalTimeChanged: (Duration) -> Unit,
) {
    // The open state lives only inside this view and is not passed to the caller.
    var expanded by remember { mutableStateOf(false) }
    // The arrow turns from 0 to 180 degrees over 250 ms each time the menu opens or closes.
    val iconRotate by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "",
    )

    // onExpandedChange is left empty. The row's clickable opens the menu, and dismissing the menu
    // or picking an item closes it.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {},
        modifier = modifier
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .padding(4.dp)
                .width(70.dp)
                .clickable(interactionSource = null, indication = null) { expanded = true }
        ) {
            Text(
                modifier = Modifier.padding(start = 4.dp),
                text = "${selectedIntervalTime.inWholeMinutes} min",
                color = if (isEnabled) {
                    acquisitionColorsStyle.current.temperature
                } else {
                    acquisitionColorsStyle.current.temperature.copy(alpha = 0.5f)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Icon(
                imageVector = Icons.Outlined.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.rotate(iconRotate),
                tint = if (isEnabled) {
                    acquisitionColorsStyle.current.temperature
                } else {
                    acquisitionColorsStyle.current.temperature.copy(alpha = 0.5f)
                }
            )
        }

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .width(70.dp)
                .height(240.dp)
                .exposedDropdownSize()
        ) {
            // `2 until 16` excludes 16, giving fourteen items from 2 to 15 minutes. The current
            // value is not marked in the list.
            for (i in 2 until 16) {
                val time = i.minutes
                // A click reports the chosen duration first and then closes the menu.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = "${time.inWholeMinutes} min",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                    onClick = {
                        onSelectIntervalTimeChanged(time)
                        expanded = false
                    },
                    enabled = isEnabled
                )
            }
        }
    }
}
