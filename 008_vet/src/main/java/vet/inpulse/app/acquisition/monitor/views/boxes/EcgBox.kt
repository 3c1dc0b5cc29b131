/*
 * Builds the ECG heart-rate tile of the acquisition monitor as two composables: a full box and a
 * reduced picture-in-picture box. Both read one EcgBoxState and place their content inside
 * MonitorAcquisitionBox, which also receives the alert message and icon size. The heartIsAnimating
 * flag drives an animated heart icon in both. The full box arranges the labels, a max/min pair,
 * the large bpm value, speed and gain, an expand button that calls onToggleViewMode, and a
 * lead-off indicator. The PiP box keeps only the heart and the bpm value.
 */
package vet.inpulse.app.acquisition.monitor.views.boxes

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.expand_chart
import zalnenex.app.generated.resources.fc_bpm
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.ecg.views.components.EcgLeadOffView
import vet.inpulse.app.acquisition.ecg.views.components.monitorLeadOffRowsConfigurator
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.miroza.core.device.data.EcgDataType

/**
 * Full tile in three side-by-side columns: labels and the heart on the left, the auto-sized bpm
 * with speed and gain in the middle, and the expand button and lead-off cells on the right.
 */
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
    // Each change of heartIsAnimating animates the scale toward a new target, so toggling the flag
    // on and off makes one beat: 1.0 grows to 1.5, then shrinks back to 1.0.
    val scale by animateFloatAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) 1.5f else 1.0f
    )
    // Fades the heart between the theme's ECG colour while a beat is shown and gray at rest, in
    // step with the scale animation.
    val color by animateColorAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) acquisitionColorsStyle.current.ecg else Color.Gray
    )
    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
    ) {
        // SpaceBetween puts the label at the top and the max/min row at the bottom, with the heart
        // between them, across the full height.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // Setting lineHeight equal to fontSize keeps each label's line as tall as its text.
            // For example, 12.sp labels give 12.sp lines, so stacked labels fit in a short box.
            Text(
                text = stringResource(Res.string.fc_bpm), style = textStyle.copy(
                    lineHeight = labelsSize
                ), fontSize = labelsSize
            )
            Icon(
                imageVector = Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .size(iconsSize)
                    .scale(scale),
                tint = color
            )
            // IntrinsicSize.Min makes the row as tall as its tallest child needs. The inner
            // column's fillMaxHeight then stretches max and min over that height, which can be the
            // icon's height.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically
            ) {

                Icon(
                    imageVector = Icons.Default.Expand,
                    contentDescription = null,
                    modifier = Modifier
                        .size(iconsSize),
                    tint = textStyle.color
                )
                // SpaceBetween pins maxBpm to the top and minBpm to the bottom of the row height.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = ecgBoxState.maxBpm, style = textStyle.copy(
                            lineHeight = labelsSize
                        ), fontSize = labelsSize
                    )
                    Text(
                        text = ecgBoxState.minBpm, style = textStyle.copy(
                            lineHeight = labelsSize
                        ), fontSize = labelsSize
                    )
                }
            }

        }
        // weight(1f) gives this middle column the space the fixed-width side columns leave.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The box takes the column height left after the speed/gain row, and that space is
            // what the bpm text auto-sizes into.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // With maxLines = 1, StepBased auto-size lowers the font in steps until the bpm
                // string fits on one line in the box.
                BasicText(
                    text = ecgBoxState.bpm,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(),
                    style = textStyle
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = ecgBoxState.speed, style = textStyle.copy(
                        lineHeight = labelsSize
                    ), fontSize = labelsSize
                )
                Text(
                    text = ecgBoxState.gain, style = textStyle.copy(
                        lineHeight = labelsSize
                    ), fontSize = labelsSize
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxHeight(),
            horizontalAlignment = Alignment.End
        ) {
            // The icon lambda receives the size AcquisitionBoxIcon chooses and draws EcgExpandIcon
            // in the text colour. A click calls onToggleViewMode.
            AcquisitionBoxIcon(
                labelText = Res.string.expand_chart,
                iconsSize = iconsSize,
                onClick = onToggleViewMode,
                icon = { size -> EcgExpandIcon(textStyle).Content(size) },
            )
            // The weighted spacer pushes the lead-off view to the bottom of the column.
            Spacer(modifier = Modifier.weight(1f))
            // Because showOnlyDisconnected is true, only the disconnected electrodes from
            // ecgBoxState.leadOff are drawn, in 18.dp cells.
            EcgLeadOffView(modifier = Modifier, state = ecgBoxState.leadOff, ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL, leadOffCellConfigProvider = monitorLeadOffRowsConfigurator, showOnlyDisconnected = true, cellSize = 18.dp, contentPadding = 2.dp)
        }
    }
}

/**
 * Compact picture-in-picture tile with the same heart animation as EcgBox. It drops the labels,
 * the limits, speed and gain, and the view-mode toggle, and shows the bpm next to the heart.
 */
@Composable
fun PiPEcgBox(
    modifier: Modifier = Modifier,
    ecgBoxState: EcgBoxState,
    alertMessage: String?,
    textStyle: TextStyle,
    iconsSize: Dp
) {
    val scale by animateFloatAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) 1.5f else 1.0f
    )
    val color by animateColorAsState(
        targetValue = if (ecgBoxState.heartIsAnimating) acquisitionColorsStyle.current.ecg else Color.Gray
    )
    MonitorAcquisitionBox(
        modifier = modifier,
        alertMessage = alertMessage,
        iconsSize = iconsSize,
    ) {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier
                .size(iconsSize)
                .scale(scale),
            tint = color
        )
        // weight(1f) lets the bpm box fill the space beside the heart icon, so the auto-sized text
        // grows as large as that space allows.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = ecgBoxState.bpm,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(),
                style = textStyle
            )
        }
    }
}
