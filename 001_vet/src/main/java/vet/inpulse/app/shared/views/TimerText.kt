/*
 * Shows a countdown to a deadline, given in epoch milliseconds, as an icon beside a line of text.
 * A coroutine wakes about once a second. Each time it measures the time left against the system
 * clock and writes the formatted result into remembered state. Once the time left drops below
 * timeToBlink it sets blink. That swaps the static timer icon for a looping Lottie animation and
 * turns the text bold in an error color. When the deadline passes, it shows the expired string and
 * the loop stops.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AvTimer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.time_expired

import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.shared.utils.TimeSeparatorType
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.views.lotties.TimeLeftLottieData
import vet.inpulse.app.theme.LocalIsDarkTheme

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

@Composable
fun TimerText(
    modifier: Modifier = Modifier,
    deadLineTime: Long,
    isSelected: Boolean = false,
    timeToBlink: Duration = 3.hours,
    iconsSize: Dp,
) {
    // Only the effect below writes these states. timeText starts empty, so the Text is blank until
    // the first tick.
    var timeText by remember { mutableStateOf("") }
    var blink by remember { mutableStateOf(false) }

    // Keyed on deadLineTime and timeToBlink, so the loop restarts whenever either of them changes.
    LaunchedEffect(deadLineTime, timeToBlink) {
        while (isActive) {
            // Subtracting Instants gives a signed Duration. For example, a deadline 90 minutes
            // ahead gives 1h30m, and a deadline in the past gives a negative value.
            val deadLineDuration = Instant.fromEpochMilliseconds(deadLineTime) - Clock.System.now()
            // Zero already counts as expired. The return ends the effect, so the expired text
            // stays until one of the keys changes.
            if (deadLineDuration <= Duration.ZERO) {
                timeText = getString(Res.string.time_expired)
                return@LaunchedEffect
            }
            // Seconds are hidden, so the visible text changes about once a minute even though the
            // loop runs every second.
            timeText = deadLineDuration.toHoursMinutesSecondsString(
                showSeconds = false,
                separatorType = TimeSeparatorType.NAME
            )
            // The comparison is strict: with the default of 3 hours, exactly 3h does not blink but
            // 2h59m59s does.
            if (deadLineDuration < timeToBlink) blink = true
            delay(1.seconds)
        }
    }

    // The composition is built from a JSON string bundled in code rather than loaded from a file.
    val timeLeftLottieData by rememberLottieComposition {
        LottieCompositionSpec.JsonString(TimeLeftLottieData.json)
    }

    // Setting iterations to Int.MAX_VALUE keeps the animation looping. Its progress is read lazily
    // inside the painter's lambda below.
    val telemedicineTimeLeftLottieProgress = animateLottieCompositionAsState(
        composition = timeLeftLottieData,
        isPlaying = true,
        iterations = Int.MAX_VALUE
    )

    val isDarkTheme = LocalIsDarkTheme.current

    // Only a selected item in light theme uses the surface color. Every other case uses onSurface.
    val animateIconColor = when {
        isDarkTheme && isSelected -> MaterialTheme.colorScheme.onSurface
        !isDarkTheme && isSelected -> MaterialTheme.colorScheme.surface
        else -> MaterialTheme.colorScheme.onSurface
    }

    // Unspecified lets the Text take its color from the style and the surrounding content color
    // while not blinking.
    val animateTextColor = when {
        blink && !isDarkTheme && isSelected -> MaterialTheme.colorScheme.errorContainer
        blink -> MaterialTheme.colorScheme.error
        else -> Color.Unspecified
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The animated Lottie image appears only while blinking. Otherwise the static AvTimer icon
        // is drawn with the computed tint.
        if (blink) {
            Image(
                modifier = Modifier.size(iconsSize),
                painter = rememberLottiePainter(
                    composition = timeLeftLottieData,
                    progress = { telemedicineTimeLeftLottieProgress.progress }
                ),
                contentDescription = null
            )
        } else {
            Icon(
                imageVector = Icons.Default.AvTimer,
                contentDescription = null,
                modifier = Modifier.size(iconsSize),
                tint = animateIconColor
            )
        }
        Text(
            text = timeText,
            color = animateTextColor,
            fontWeight = if (blink) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
