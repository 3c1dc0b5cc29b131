/*
 * Shows a blinking badge for each of the RA, LA, LL and V1 electrodes that an EcgLeadOff state
 * reports as off. Nothing is drawn when no channel is off. Each badge takes its colors from
 * monitorLeadOffColor. Its background and text pulse between the theme background and those colors
 * through createAnimatedColor, driven by one shared infinite transition.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

@Composable
fun MonitorAcquisitionEcgLeadOffView(
    modifier: Modifier,
    state: EcgLeadOff,
    fontSize: TextUnit = 8.sp,
    spacing: Dp = 8.dp
) {
    // Returning before Row composes nothing, so no empty row or spacing takes room while all leads
    // are attached.
    if (!state.isAnyChannelOff()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing, alignment = Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        // One transition is shared by the whole row, so badges that appear together blink in step.
        val infiniteTransition = rememberInfiniteTransition()

        // Badges follow the declaration order of EcgChannel.entries, not the order in this filter.
        // Other channels never show here, even when they are off.
        EcgChannel.entries.filter { it == EcgChannel.RA || it == EcgChannel.LA || it == EcgChannel.LL || it == EcgChannel.V1 }
            .forEach { ch ->
                if (state.isChannelOff(ch)) {
                    // Only the four filtered channels reach this call, so the transparent fallback
                    // in monitorLeadOffColor is never used here.
                    val lead = ch.monitorLeadOffColor()
                    val bgColor by infiniteTransition.createAnimatedColor(
                        MaterialTheme.colorScheme.background,
                        lead.backgroundColor
                    )
                    // Text follows the same timing as the background, so at the start of each
                    // cycle both match the theme background and the badge nearly vanishes.
                    val txtColor by infiniteTransition.createAnimatedColor(
                        MaterialTheme.colorScheme.background,
                        lead.foregroundColor
                    )
                    // Line height equals the font size to keep the badge no taller than its text.
                    // The 10 in RoundedCornerShape is a percentage of the badge size.
                    Text(
                        text = ch.name,
                        modifier = Modifier
                            .background(
                                bgColor,
                                shape = RoundedCornerShape(10)
                            )
                            .padding(
                                horizontal = 2.dp,
                                vertical = 0.dp
                            ),
                        color = txtColor,
                        fontSize = fontSize,
                        lineHeight = fontSize
                    )
                }
            }
    }
}


/**
 * A when used as a value on an enum without else must cover every entry, so a new EcgChannel entry
 * will not compile until both tables here give it a color.
 */
fun EcgChannel.incardioLeadOffColor(): LeadOffBoxColor {
    val bgColor = when (this) {
        EcgChannel.RA -> Color(0xFFFF0000)
        EcgChannel.LA -> Color(0xFFFFC107)
        EcgChannel.LL -> Color(0xFF00AD00)

        EcgChannel.V1 -> Color(0xFFFF0000)
        EcgChannel.V2 -> Color(0xFFFFC107)
        EcgChannel.V3 -> Color(0xFF00AD00)
        EcgChannel.V4 -> Color(0xFF923900)
        EcgChannel.V5 -> Color(0xFF000000)
        EcgChannel.V6 -> Color(0xFF673AB7)

        EcgChannel.X -> Color(0xFFFF0000)
        EcgChannel.Y -> Color(0xFFFFC107)
        EcgChannel.Z -> Color(0xFF00AD00)
    }
    val txtColor = when (this) {
        EcgChannel.RA -> Color(0xFF000000)
        EcgChannel.LA -> Color(0xFF000000)
        EcgChannel.LL -> Color(0xFF000000)

        EcgChannel.V1 -> Color(0xFF000000)
        EcgChannel.V2 -> Color(0xFF000000)
        EcgChannel.V3 -> Color(0xFF000000)
        EcgChannel.V4 -> Color(0xFFFFFFFF)
        EcgChannel.V5 -> Color(0xFFFFFFFF)
        EcgChannel.V6 -> Color(0xFFFFFFFF)

        EcgChannel.X -> Color(0xFF000000)
        EcgChannel.Y -> Color(0xFF000000)
        EcgChannel.Z -> Color(0xFF000000)
    }
    return LeadOffBoxColor(
        foregroundColor = txtColor,
        backgroundColor = bgColor
    )
}

/**
 * Only RA, LA, LL and V1 get colors here; any other channel gets Color.Transparent for both text
 * and background.
 */
fun EcgChannel.monitorLeadOffColor(): LeadOffBoxColor {
    val bgColor = when (this) {
        EcgChannel.RA -> Color(0xFFFF0000)
        EcgChannel.LA -> Color(0xFFFFC107)
        EcgChannel.LL -> Color(0xFF00AD00)
        EcgChannel.V1 -> Color(0xFFFFFFFF)
        else -> Color.Transparent
    }
    val txtColor = when (this) {
        EcgChannel.RA -> Color(0xFF000000)
        EcgChannel.LA -> Color(0xFF000000)
        EcgChannel.LL -> Color(0xFF000000)
        EcgChannel.V1 -> Color(0xFF000000)
        else -> Color.Transparent
    }
    return LeadOffBoxColor(
        foregroundColor = txtColor,
        backgroundColor = bgColor
    )
}

/**
 * Returns a State that keeps cycling between the two colors while the transition lives, and
 * reading it recomposes the caller as it changes.
 */
@Composable
fun InfiniteTransition.createAnimatedColor(
    initialColor: Color,
    finalColor: Color,
    tweenDuration: Duration = 1.seconds
): State<Color> {
    // With the default of 1 second, tween gets 1000 ms. Reverse runs initial to final in 1000 ms
    // and back in 1000 ms, so one full blink takes 2000 ms.
    return animateColor(
        initialValue = initialColor,
        targetValue = finalColor,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = tweenDuration.inWholeMilliseconds.toInt()),
            repeatMode = RepeatMode.Reverse
        )
    )
}
