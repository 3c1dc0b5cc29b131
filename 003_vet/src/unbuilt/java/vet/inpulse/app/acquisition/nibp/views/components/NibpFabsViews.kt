/*
 * Two stateless floating action buttons for the NIBP screen, each drawn from caller-supplied
 * flags, colors and a click handler that is passed through unchanged. One switches its label and
 * icon between a measure state and a cancel state, animating each change. The other shows the time
 * left to the next measurement and is expanded only in automatic mode. Outside automatic mode it
 * collapses and fades in an outline instead.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.measure
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration

/**
 * One onClick serves both states, so the caller must decide from its own state whether a click
 * starts or cancels a procedure.
 */
@Composable
fun RequestMeasurementFab(
    isPerformingNibpProcedure: Boolean,
    requestMeasurementFabContainerColor: Color,
    requestMeasurementFabContentColor: Color,
    onClick: () -> Unit,
) {
    ExtendedFloatingActionButton(
        text = {
            AnimatedContent(
                if (isPerformingNibpProcedure) {
                    // The resource itself is the AnimatedContent target, so flipping
                    // isPerformingNibpProcedure animates the old label out and the new one in.
                    Res.string.cancel
                } else {
                    Res.string.measure
                }
            ) { text ->
                Text(text = stringResource(text))
            }
        },
        icon = {
            AnimatedContent<@Composable () -> Unit>(
                if (isPerformingNibpProcedure) {
                    { Icon(imageVector = Icons.Outlined.Block, contentDescription = null) }
                } else {
                    {
                        Icon(
                            imageVector = Icons.Outlined.Add,
                            contentDescription = null,
                        )
                    }
                }
            ) {
                // The lambda chosen above is the animation target, and it is invoked here to draw
                // the current icon.
                it()
            }
        },
        onClick = onClick,
        containerColor = requestMeasurementFabContainerColor,
        contentColor = requestMeasurementFabContentColor,
    )
}

/**
 * A null duration shows empty text. Otherwise the text is whole minutes and zero-padded seconds: 2
 * min 5 s gives "2:05", and 75 min gives "75:00". The fixed 40.dp width keeps the button from
 * resizing as the digits change.
 */
@Composable
fun TimeToNextMeasurementFab(
    isAutomaticMode: Boolean,
    timeToNextNibpMeasurement: Duration?,
    nextMeasurementFabContainerColor: Color,
    nextMeasurementFabContentColor: Color,
    onClick: () -> Unit,
) {

    // The outline is only visible while not in automatic mode
    val animatedOutlineAlpha by animateFloatAsState(
        if (isAutomaticMode) {
            // Transparent in automatic mode, where the expanded button needs no outline.
            0f
        } else {
            // Fully opaque otherwise, so the collapsed icon-only button stays outlined.
            1f
        }
    )

    // expanded follows isAutomaticMode, so the countdown text is shown only in automatic mode.
    ExtendedFloatingActionButton(
        text = {
            val remainingTime = timeToNextNibpMeasurement?.toComponents { minutes, seconds, _ ->
                "$minutes:${seconds.toString().padStart(2, '0')}"
            } ?: ""

            Text(
                remainingTime,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(40.dp),
                style = MaterialTheme.typography.labelLarge,
            )
        },
        modifier = Modifier.border(
            width = 1.dp,
            color = nextMeasurementFabContentColor.copy(alpha = animatedOutlineAlpha),
            shape = FloatingActionButtonDefaults.extendedFabShape
        ),
        icon = {
            Icon(
                imageVector = Icons.Outlined.Timer,
                contentDescription = null,
            )
        },
        onClick = onClick,
        expanded = isAutomaticMode,
        containerColor = nextMeasurementFabContainerColor,
        contentColor = nextMeasurementFabContentColor,
    )
}
