/*
 * Two extended floating action buttons for the NIBP measurement screen. Neither keeps state of its
 * own: everything they show comes from their parameters, and clicks go back to the caller through
 * the callbacks passed in. The first button switches between starting and cancelling a procedure
 * based on one flag, animating its colors, label and icon when the flag changes. The second shows
 * the countdown to the next measurement and uses automatic mode to decide whether it is expanded
 * or outlined.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.measure_interval
import zalnenex.app.generated.resources.nibp
import kotlin.time.Duration

@Composable
fun RequestMeasurementFab(
    isPerformingNibpProcedure: Boolean,
    requestNibpProcedure: () -> Unit,
    cancelNibpProcedure: () -> Unit
) {
    // When the flag flips, the colors animate between the theme's error and primary slots, so the
    // button fades to error colors while a procedure is running.
    val requestMeasurementFabContainerColor = animateColorAsState(
        targetValue =
        if (isPerformingNibpProcedure) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.primary
    )
    val requestMeasurementFabContentColor = animateColorAsState(
        targetValue =
        if (isPerformingNibpProcedure) MaterialTheme.colorScheme.onError
        else MaterialTheme.colorScheme.onPrimary
    )

    ExtendedFloatingActionButton(
        containerColor = requestMeasurementFabContainerColor.value,
        contentColor = requestMeasurementFabContentColor.value,
        text = {
            AnimatedContent(targetState = isPerformingNibpProcedure) { performingNibpProcedure ->
                Text(text = if (performingNibpProcedure) "Cancel" else "Start")
            }
        },
        icon = {
            AnimatedContent(targetState = isPerformingNibpProcedure) { performingNibpProcedure ->
                if (performingNibpProcedure) Icon(Icons.Default.Clear, "")
                else Icon(painterResource(Res.drawable.nibp), "Icône NIBP")
            }
        },
        onClick = remember(
            isPerformingNibpProcedure,
            cancelNibpProcedure,
            requestNibpProcedure
        ) {
            {
                // The remember keys rebuild this lambda whenever the flag or either callback
                // changes, so a click never branches on an old flag or calls an outdated callback.
                // While a procedure runs, a click cancels it; otherwise it starts one.
                if (isPerformingNibpProcedure) cancelNibpProcedure()
                else requestNibpProcedure()
            }
        }
    )
}

@Composable
fun TimeToNextMeasurementFab(
    isAutomaticMode: Boolean,
    timeToNextNibpMeasurement: Duration?,
    nextMeasurementFabContainerColor: Color,
    nextMeasurementFabContentColor: Color,
    onClick: () -> Unit
) {
    // Alpha goes to 0 in automatic mode and to 1 otherwise, so the outline fades in only when the
    // button is collapsed to its icon.
    val borderAlpha = animateFloatAsState(if (isAutomaticMode) 0f else 1f)
    val borderModifier = Modifier.border(
        width = 1.dp,
        color = nextMeasurementFabContentColor.copy(alpha = borderAlpha.value),
        shape = FloatingActionButtonDefaults.extendedFabShape
    )

    // With expanded tied to automatic mode, the countdown text appears only in automatic mode.
    ExtendedFloatingActionButton(
        expanded = isAutomaticMode,
        containerColor = nextMeasurementFabContainerColor,
        contentColor = nextMeasurementFabContentColor,
        text = {
            // Formatted as "m:ss"
            val sNextMeasurement =
                if (timeToNextNibpMeasurement != null) {
                    // Minutes are whole minutes and are not padded. The three-part toComponents
                    // gives the seconds within the minute, and fractions are dropped. For example,
                    // 125.7 s shows "2:05", 65 min shows "65:00", and null shows empty text. The
                    // fixed 40dp width keeps the button from resizing as the digits change.
                    val minutes = timeToNextNibpMeasurement.inWholeMinutes
                    val seconds =
                        timeToNextNibpMeasurement.toComponents { _, seconds, _ -> seconds }
                            .toString()
                            .padStart(2, '0')
                    "$minutes:$seconds"
                } else {
                    ""
                }
            Text(
                text = sNextMeasurement,
                modifier = Modifier.width(40.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge
            )
        },
        icon = {
            Icon(painterResource(Res.drawable.measure_interval), "")
        },
        onClick = onClick,
        modifier = borderModifier
    )
}
