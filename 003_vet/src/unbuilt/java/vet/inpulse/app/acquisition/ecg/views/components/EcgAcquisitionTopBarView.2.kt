/*
 * Shows the heart rate as text beside a heart icon that pulses while a beep is active. The caller
 * supplies everything through three parameters, and isBeeping switches two animated values, the
 * icon's scale and its tint, which Compose moves smoothly between their idle and beeping targets.
 * The rate string is drawn twice at the same spot, first filled in the ECG signal colour and then
 * as a white stroke, so the number gets an outline. Apart from the animation states, nothing is
 * remembered between recompositions.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.ecgAnalysisColorsStyle

// Heart-rate readout of the ECG top bar: an animated, pulsing heart icon
// next to the rate, laid out in a centred column and row.
@Composable
fun EcgTopCenterHeartRate(
    iconSize: Dp,
    heartRate: String,
    isBeeping: Boolean
) {
    // Scale moves from 1 to 1.5 while beeping, so an icon with iconSize 40 dp draws at 60 dp. The
    // scale modifier changes only drawing, not layout, so the row does not move as the heart
    // grows.
    val heartScale by animateFloatAsState(targetValue = if (isBeeping) 1.5f else 1f)
    // Read from the theme's composition local so the beeping heart tint and the rate text share
    // one colour.
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal

    // Gray marks the idle state, and each change of isBeeping animates toward the other colour.
    val heartColor by animateColorAsState(targetValue = if (isBeeping) ecgSignalColor else Color.Gray)
    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center
    ) {

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    modifier = Modifier
                        .size(iconSize)
                        .scale(heartScale),
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    tint = heartColor
                )
                // Both Text children start at the same corner, and the later one draws on top.
                // Their matching width, style and weight make the white stroke line up exactly
                // over the filled digits.
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 48 dp minimum width keeps a short reading such as "72" from shrinking
                    // the row, and centring keeps the digits under the outline.
                    Text(
                        modifier = Modifier.widthIn(min = 48.dp),
                        text = heartRate,
                        textAlign = TextAlign.Center,
                        color = ecgSignalColor,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Draw the same text again as a white outline stroke over the filled text
                    Text(
                        modifier = Modifier.widthIn(min = 48.dp),
                        text = heartRate,
                        textAlign = TextAlign.Center,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            drawStyle = Stroke(
                                width = 1f,
                                miter = 2f,
                                join = StrokeJoin.Round
                            )
                        ),
                        fontWeight = FontWeight.Bold,
                    )
                }

            }
        }
    }
}
