/*
 * Shows a right-aligned, bordered dropdown for picking the measurement interval of a FixedInterval
 * or SleepInterval NIBP mode, and renders nothing for any other mode. Each picked interval is
 * passed to onSaveChanges as a copy of the current mode with only its interval replaced.
 */
package vet.inpulse.app.acquisition.monitor.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.acquisition.nibp.views.components.NibpAutomaticModeDropdownView
import vet.inpulse.app.shared.acquisition.data.NibpMode
import kotlin.time.Duration

internal class NibpDropdownAnimatedContent(
    private val mode: NibpMode,
    private val onSaveChanges: (NibpMode) -> Unit,
) {

    /**
     * Defined as an extension on AnimatedVisibilityScope, so it can only be invoked from inside
     * animated content.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Only interval-based modes have an interval to configure
        val interval = when (mode) {
            is NibpMode.FixedInterval -> mode.interval
            is NibpMode.SleepInterval -> mode.interval
            else -> return
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on mode and onSaveChanges so the dropdown keeps one lambda instance across
            // recompositions, and gets a new one as soon as either key changes.
            val onIntervalChange = remember(mode, onSaveChanges) {
                // For example, FixedInterval with a 5-minute interval and a 10-minute pick gives
                // FixedInterval with interval 10 minutes. The else branch returns without saving.
                onIntervalChange@{ newDuration: Duration ->
                    val newMode = when (mode) {
                        is NibpMode.FixedInterval -> mode.copy(interval = newDuration)
                        is NibpMode.SleepInterval -> mode.copy(interval = newDuration)
                        else -> return@onIntervalChange
                    }
                    onSaveChanges(newMode)
                }
            }

            // The border and the clip both use shapes.large, so the outline and the clipped
            // content share one outline.
            NibpAutomaticModeDropdownView(
                modifier = Modifier.border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = MaterialTheme.shapes.large,
                ).clip(MaterialTheme.shapes.large),
                enabled = mode != NibpMode.Manual,
                selectedInterval = interval,
                onIntervalChange = onIntervalChange
            )
        }
    }
}
