/*
 * Renders the ECG readout tile of the acquisition monitor at two sizes, both wrapped in
 * MonitorAcquisitionBox, which receives the alert message as its error. EcgBox arranges three
 * columns: the left one holds a label, a pulsing heart and the max/min BPM; the middle one holds
 * the auto-sized current BPM above speed and gain; the right one holds a view-mode toggle above
 * the lead-off indicator. PiPEcgBox keeps only the heart and the BPM value. Both read everything
 * from EcgBoxState, and their only state is the two heart animations driven by heartIsAnimating.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Expand
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.expand_chart
import zalnenex.app.generated.resources.fc_bpm
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.theme.acquisitionColorsStyle

@Composable
fun EcgBox(
    modifier: Modifier = Modifier,
    ecgBoxState: EcgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
    labelsSize: TextUnit,
    onToggleViewMode: () -> Unit,
) {
    // When heartIsAnimating turns true, the heart animates toward 1.5 times its size, and it
    // animates back toward 1 when the flag turns false, so flipping the flag per beat makes a
    // pulse. Scale changes only drawing, so a 24.dp icon appears about 36.dp wide at its peak
    // without shifting its neighbours.
    val heartScale by animateFloatAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) 1.5f else 1f,
    )
    // The colour follows the same flag, fading from gray to the theme's ecg colour read from
    // acquisitionColorsStyle.
    val heartColor by animateColorAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) acquisitionColorsStyle.current.ecg else Color.Gray
    )

    MonitorAcquisitionBox(
        modifier = modifier,
        error = alertMessage,
        iconsSize = iconsSize,
    ) {
        // SpaceBetween with fillMaxHeight pins the label to the top and the max/min row to the
        // bottom, and places the heart between them with equal gaps.
        Column(
            verticalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxHeight()
        ) {
            // Setting lineHeight to the font size removes extra line spacing so the small labels
            // stack tightly; every label below repeats this pattern.
            Text(
                text = stringResource(Res.string.fc_bpm),
                style = textStyle.copy(
                    lineHeight = labelsSize,
                ),
                fontSize = labelsSize,
            )
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .size(iconsSize)
                    .scale(heartScale),
                tint = heartColor
            )

            // IntrinsicSize.Min gives the row a definite height equal to its tallest child. That
            // lets the inner column's fillMaxHeight resolve, so max and min spread to the top and
            // bottom beside the icon.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Expand,
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                    tint = textStyle.color
                )

                Column(
                    verticalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxHeight()
                ) {
                    // maxBpm, minBpm, bpm, speed and gain are shown exactly as given, with no
                    // formatting in this code.
                    Text(
                        text = ecgBoxState.maxBpm,
                        style = textStyle.copy(
                            lineHeight = labelsSize,
                        ),
                        fontSize = labelsSize,
                    )
                    Text(
                        text = ecgBoxState.minBpm,
                        style = textStyle.copy(
                            lineHeight = labelsSize,
                        ),
                        fontSize = labelsSize,
                    )
                }
            }
        }

        // weight(1f) gives this column whatever space the two side columns leave. The inner Box's
        // weight does the same vertically, so the BPM value fills all the height above the
        // speed/gain row.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxHeight().weight(1f)
        ) {

            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // StepBased auto-sizing picks the largest font step that fits the box on one line,
                // so the reading scales with the tile instead of using textStyle's font size.
                BasicText(
                    text = ecgBoxState.bpm,
                    style = textStyle,
                    autoSize = TextAutoSize.StepBased(),
                    maxLines = 1,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = ecgBoxState.speed,
                    style = textStyle.copy(
                        lineHeight = labelsSize,
                    ),
                    fontSize = labelsSize,
                )
                Text(
                    text = ecgBoxState.gain,
                    style = textStyle.copy(
                        lineHeight = labelsSize,
                    ),
                    fontSize = labelsSize,
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.End
        ) {
            // The icon lambda receives the size chosen by AcquisitionBoxIcon. The border is drawn
            // at that full size, and the later padding insets the glyph 2.dp inside the circular
            // outline. A click calls onToggleViewMode.
            AcquisitionBoxIcon(
                icon = { size ->
                    Icon(
                        imageVector = Icons.Default.Expand,
                        contentDescription = null,
                        modifier = Modifier.size(size)
                            .border(BorderStroke(1.dp, textStyle.color), CircleShape)
                            .padding(2.dp),
                        tint = textStyle.color
                    )
                },
                description = Res.string.expand_chart,
                onClick = onToggleViewMode,
                iconsSize = iconsSize,
            )

            // The spacer absorbs the free height, so the lead-off indicator sits at the bottom of
            // the column.
            Spacer(modifier = Modifier.weight(1f))
            // The arguments are positional: a plain Modifier, the lead-off state, then fixed 12.sp
            // and 8.dp sizes that do not follow labelsSize or iconsSize.
            MonitorAcquisitionEcgLeadOffView(
                Modifier,
                ecgBoxState.leadOff,
                12.sp,
                8.dp,
            )
        }
    }
}

/**
 * Compact variant that shows only the pulsing heart and the auto-sized BPM. It repeats EcgBox's
 * animations so both pulse the same way, and it takes no toggle callback or label size.
 */
@Composable
fun PiPEcgBox(
    modifier: Modifier = Modifier,
    ecgBoxState: EcgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp,
) {
    val heartScale by animateFloatAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) 1.5f else 1f,
    )
    val heartColor by animateColorAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) acquisitionColorsStyle.current.ecg else Color.Gray
    )

    MonitorAcquisitionBox(
        modifier = modifier,
        error = alertMessage,
        iconsSize = iconsSize,
    ) {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier
                .size(iconsSize)
                .scale(heartScale),
            tint = heartColor
        )
        // fillMaxHeight plus weight lets the BPM value take all the space beside the heart, and
        // StepBased then sizes the text to fit that box.
        Box(modifier = Modifier.fillMaxHeight().weight(1f), contentAlignment = Alignment.Center) {
            BasicText(
                text = ecgBoxState.bpm,
                style = textStyle,
                autoSize = TextAutoSize.StepBased(),
                maxLines = 1,
            )
        }
    }
}
