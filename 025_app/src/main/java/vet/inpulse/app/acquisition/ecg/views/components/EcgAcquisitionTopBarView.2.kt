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
import vet.inpulse.app.theme.EcgAnalysisColorsStyle

// Heart-rate composable: a pulsing heart icon beside the rate text,
// coloured by the beeping state.

@Composable
fun EcgTopCenterHeartRate(
    iconSize: Dp,
    heartRate: String,
    isBeeping: Boolean,
) {

    // While beeping the icon animates up to 1.5x its size; scale only affects drawing, so the Row
    // layout keeps iconSize and the enlarged heart may overlap the text.
    val heartRateIconScaleAnimation by animateFloatAsState(
        targetValue = if (isBeeping) 1.5f else 1f,
    )

    // Read once and reused for both the icon target colour and the rate text, so they match while
    // beeping.
    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal

    // The tint animates between the ECG signal colour and gray, so the heart fades rather than
    // snaps when beeping toggles.
    val heartRateIconColorAnimation by animateColorAsState(
        targetValue = if (isBeeping) ecgSignalColor else Color.Gray,
    )

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The Column holds a single Row, so its 8.dp spacing has no visible effect.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative only; no content description because the rate text carries the value.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier
                        .size(iconSize)
                        .scale(heartRateIconScaleAnimation),
                    tint = heartRateIconColorAnimation,
                )
                // TopStart stacking places the two texts at the same origin so the outline
                // overlays the fill.
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The filled text and the outlined copy below must share the same text, width,
                    // alignment, weight and base style, or the stroke will not line up with the
                    // fill.
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = ecgSignalColor,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // White outline drawn over the filled text
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            drawStyle = Stroke(
                                width = 1f,
                                miter = 2f,
                                join = StrokeJoin.Round,
                            )
                        ),
                    )
                }
            }
        }
    }
}
