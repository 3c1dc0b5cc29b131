package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.vertical_text
import kotlin.math.roundToInt
import kotlin.ranges.IntRange
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.shared.models.PageOrientation

// Draggable preview strip marking the part of the chart that fits on one report page,
// with a button to attach that part and the orientation tooltips.
@Composable
internal fun ParallelScreenshotSizePreviewView(
    modifier: Modifier = Modifier,
    speed: Float,
    samplingFrequency: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
) {
    val offsetX = remember { mutableStateOf(0f) }
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    val screenshotOrientation = remember { mutableStateOf(PageOrientation.LANDSCAPE) }
    // Keyed on the orientation, so switching between portrait and landscape recomputes how many
    // samples fit on one report lane.
    val totalSamples = remember(speed, samplingFrequency, screenshotOrientation.value) {
        derivedStateOf {
            getEcgReportPdfWaveformChartLaneSamplesSize(
                speed,
                samplingFrequency,
                screenshotOrientation.value,
            )
        }
    }
    // Strip width in canvas pixels. For example, 2000 samples at 0.5 pixels per sample gives 1000
    // px.
    val totalPixels = remember(totalSamples.value, pixelsPerSample) {
        derivedStateOf { pixelsPerSample * totalSamples.value }
    }
    // These sizes are remembered without keys. They still follow offsetX and canvasSize because
    // derivedStateOf tracks the state it reads.
    val leftSize = remember {
        derivedStateOf { Size(offsetX.value, canvasSize.value.height) }
    }
    val previewSize = remember {
        derivedStateOf { Size(totalPixels.value, canvasSize.value.height) }
    }
    // Fills from the right edge of the strip to the canvas edge. The width is negative when the
    // strip extends past the canvas.
    val rightSize = remember {
        derivedStateOf {
            Size(
                canvasSize.value.width - totalPixels.value - offsetX.value,
                canvasSize.value.height,
            )
        }
    }
    val buttonSize = remember { mutableStateOf(IntSize.Zero) }
    // Centres the button row under the strip, 8 px above the bottom of the canvas. buttonSize
    // comes from onPlaced, so the first placement uses a zero size.
    val buttonOffset = remember {
        derivedStateOf {
            IntOffset(
                x = offsetX.value.roundToInt() + (previewSize.value.width / 2).roundToInt() - buttonSize.value.width / 2,
                y = canvasSize.value.height.roundToInt() - buttonSize.value.height - 8,
            )
        }
    }
    // Re-centres the strip whenever the canvas size changes. canvasSize is only written inside
    // onDraw, so the first frame uses width 0 and the strip is centred once the real size arrives.
    // If totalPixels is wider than the canvas, offsetX becomes negative.
    LaunchedEffect(canvasSize.value) {
        offsetX.value = (canvasSize.value.width / 2) - (totalPixels.value / 2)
    }
    val unfocusedColor = Color.DarkGray.copy(alpha = 0.5f)
    val focusedColor = MaterialTheme.colorScheme.primary
    Box(modifier = modifier) {
        Canvas(
            modifier = modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(Unit) {
                    // Keeps the strip within 0..(width - totalPixels). A drag that would cross an
                    // edge snaps the strip to that edge instead of moving it only part of the way.
                    onDragPrimary(onDrag = { dragAmount ->
                        if (offsetX.value + dragAmount.x < 0f) {
                            offsetX.value = 0f
                        } else if (offsetX.value + totalPixels.value + dragAmount.x > canvasSize.value.width) {
                            offsetX.value = canvasSize.value.width - totalPixels.value
                        } else {
                            offsetX.value += dragAmount.x
                        }
                    })
                },
            onDraw = {
                canvasSize.value = size
                drawRect(
                    color = unfocusedColor,
                    topLeft = Offset(0f, 0f),
                    size = leftSize.value,
                )
                drawRect(
                    topLeft = Offset(offsetX.value, 0f),
                    size = previewSize.value,
                    style = Stroke(width = 2f),
                    color = focusedColor,
                )
                drawRect(
                    color = unfocusedColor,
                    topLeft = Offset(offsetX.value + previewSize.value.width, 0f),
                    size = rightSize.value,
                )
                drawLine(
                    color = focusedColor,
                    start = Offset(offsetX.value, 0f),
                    end = Offset(offsetX.value, canvasSize.value.height),
                    strokeWidth = 2f,
                )
                drawLine(
                    color = focusedColor,
                    start = Offset(offsetX.value + previewSize.value.width, 0f),
                    end = Offset(offsetX.value + previewSize.value.width, canvasSize.value.height),
                    strokeWidth = 2f,
                )
            },
        )
        // The row is a sibling of the Canvas in the Box, so it stays clickable on top of the drag
        // area.
        Row(
            modifier = Modifier
                .onPlaced { coordinates -> buttonSize.value = coordinates.size }
                .offset {
                    IntOffset(
                        x = buttonOffset.value.x,
                        y = buttonOffset.value.y,
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Converts the strip position into an inclusive sample range. For example, offsetX 300
            // with pixelsPerSample 2 gives from 150. With totalSamples 1000 and chartDataSize
            // 1100, the range is 150..1099. The end is capped at chartDataSize, so the range is
            // shorter near the end of the data and empty when from is at or past chartDataSize.
            DefaultButton(
                onClick = {
                    val from = (offsetX.value / pixelsPerSample).roundToInt()
                    val to = minOf(from + totalSamples.value, chartDataSize)
                    onAttachScreenshotToReport(
                        IntRange(from, to - 1),
                        screenshotOrientation.value,
                    )
                },
                title = stringResource(Res.string.attach_to_report),
                leadingIcon = Icons.Default.PostAdd,
            )
            InpTooltipView(
                tooltipText = stringResource(Res.string.vertical_text),
            ) {
                // The tooltip contents receive the orientation state, so they can change it.
                // Changing it resizes the strip through totalSamples.
                verticalTooltipContent(screenshotOrientation)
            }
            InpTooltipView(
                tooltipText = stringResource(Res.string.horizontal_text),
            ) {
                horizontalTooltipContent(screenshotOrientation)
            }
        }
    }
}
