/*
 * Shows a draggable window over a waveform canvas that marks which run of samples one report lane
 * holds, and lets the user attach that run to the report in the chosen page orientation. The
 * lane's sample count comes from speed, sampling frequency and orientation. Multiplied by
 * pixelsPerSample, it gives the window width in pixels. The window's left edge lives in offsetX,
 * which drags change and canvas size changes re-centre, and which the shaded areas, the frame and
 * the button row all read. On attach, attachScreenshotClick turns offsetX back into a sample range
 * clamped to the chart data.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.DefaultIconButton
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ParallelScreenshotSizePreviewView(
    modifier: Modifier = Modifier,
    speed: Float,
    samplingFrequency: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
) {
    // Left edge of the preview window in canvas pixels; the attach click reads it to find the
    // first sample.
    var offsetX by remember { mutableStateOf(0f) }
    // Filled in from the draw block, so it stays Size.Zero until the canvas first draws.
    var canvasSize: Size by remember { mutableStateOf(Size.Zero) }
    var orientation by remember {
        mutableStateOf(PageOrientation.LANDSCAPE)
    }

    // Keyed on orientation, so switching between portrait and landscape recomputes the lane
    // length, which in turn rebuilds pxSize and every size keyed on it.
    val totalSamples by remember(speed, samplingFrequency, orientation) {
        derivedStateOf {
            getEcgReportPdfWaveformChartLaneSamplesSize(
                speed,
                samplingFrequency,
                orientation
            )
        }
    }

    // Window width in pixels; for example, 500 samples at 2 px per sample give 1000.
    val pxSize by remember(totalSamples, pixelsPerSample) {
        derivedStateOf {
            totalSamples * pixelsPerSample
        }
    }

    // These derived sizes read state through their lambdas; those reading pxSize are keyed on it,
    // since pxSize is remembered anew when its own keys change.
    val leftPinSize by remember {
        // The left shade spans from 0 to the window's left edge.
        derivedStateOf {
            Size(
                width = offsetX,
                height = canvasSize.height
            )
        }
    }

    val preSize by remember(pxSize) {
        derivedStateOf {
            Size(
                width = pxSize,
                height = canvasSize.height
            )
        }
    }

    // Covers everything right of the window: a canvas 800 wide with a 300-wide window at offsetX
    // 250 leaves 250.
    val rightPinSize by remember(pxSize) {
        derivedStateOf {
            Size(
                width = canvasSize.width - pxSize - offsetX,
                height = canvasSize.height
            )
        }
    }

    var buttonSize by remember { mutableStateOf(IntSize.Zero) }
    // Centres the row under the window and lifts it 8 px above the canvas bottom: offsetX 250, a
    // window 300 wide and a row 200 wide give x = 250 + 150 - 100 = 300.
    val buttonOffset by remember(pxSize) {
        derivedStateOf {
            IntOffset(
                x = offsetX.roundToInt() + (preSize.width / 2).roundToInt() - buttonSize.width / 2,
                y = canvasSize.height.roundToInt() - buttonSize.height - 8
            )
        }
    }

    // Re-centres the window whenever the recorded canvas size changes, such as on first draw or a
    // resize: width 800 and pxSize 300 give offsetX 250. A change of orientation alone does not
    // move the window.
    LaunchedEffect(canvasSize) {
        offsetX = canvasSize.width / 2 - pxSize / 2
    }

    val unfocusedColor = Color.DarkGray.copy(alpha = .5f)
    val focusedColor = MaterialTheme.colorScheme.primary

    Box(modifier, contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(Unit) {
                    onDragPrimary { change ->
                        // keep the preview window inside the canvas
                        when {
                            // If the drag would push the left edge below 0, the edge is pinned at
                            // 0; if the right edge would pass the canvas width, the window is
                            // pinned flush right. For example, width 800, pxSize 300, offsetX 480
                            // and a 40 px drag give offsetX 500.
                            offsetX + change.x < 0 -> offsetX = 0f

                            offsetX + pxSize + change.x > canvasSize.width -> offsetX = canvasSize.width - pxSize

                            else -> offsetX += change.x
                        }
                    }
                }
        ) {
            // Storing the draw size drives the derived sizes and the centring effect; a redraw at
            // the same size leaves the state unchanged.
            canvasSize = size

            // shaded areas left and right of the preview
            drawRect(
                color = unfocusedColor,
                size = leftPinSize
            )
            // Starts where the window ends, at offsetX plus pxSize.
            drawRect(
                color = unfocusedColor,
                size = rightPinSize,
                topLeft = Offset(leftPinSize.width + preSize.width, 0f)
            )

            // preview
            drawRect(
                color = focusedColor,
                size = preSize,
                topLeft = Offset(offsetX, 0f),
                style = Stroke(1.dp.toPx())
            )
        }

        // onPlaced feeds the row's measured size back into buttonOffset, so the row can be centred
        // on its own width.
        Row(
            Modifier
                .onPlaced { buttonSize = it.size }
                .offset {
                    buttonOffset
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // offsetX goes in as a lambda, so the click reads the window position at the moment of
            // the click.
            DefaultButton(
                onClick = {
                    attachScreenshotClick(
                        pixelsPerSample,
                        chartDataSize,
                        onAttachScreenshotToReport,
                        { offsetX },
                        totalSamples,
                        orientation
                    )
                },
                text = stringResource(Res.string.attach_to_report),
                icon = Icons.Default.PostAdd,
            )

            InpTooltipView(
                text = stringResource(Res.string.vertical_text)
            ) {
                // remember keeps the same click lambda across recompositions; all it does is write
                // orientation.
                val onClick = remember {
                    { orientation = PageOrientation.PORTRAIT }
                }
                // The same note icon, turned -90 degrees, stands for portrait; the tint marks
                // whichever orientation is selected.
                DefaultIconButton(
                    onClick = onClick,
                    imageVector = Icons.AutoMirrored.Filled.Note,
                    size = 24.dp,
                    tint = when {
                        orientation == PageOrientation.PORTRAIT -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    rotation = -90f
                )
            }

            InpTooltipView(
                text = stringResource(Res.string.horizontal_text)
            ) {
                val onClick = remember {
                    { orientation = PageOrientation.LANDSCAPE }
                }
                DefaultIconButton(
                    onClick = onClick,
                    imageVector = Icons.AutoMirrored.Filled.Note,
                    size = 24.dp,
                    tint = when {
                        orientation == PageOrientation.LANDSCAPE -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
    }
}

/**
 * Turns the preview position into a range of samples and passes it, with the chosen orientation,
 * to the attach callback.
 */
private fun attachScreenshotClick(
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    offsetX: () -> Float,
    totalSamples: Int,
    orientation: PageOrientation,
) {
    // Converts the left edge to a sample index and steps back one: offsetX 200 at 2 px per sample
    // gives 99.
    val timeSpanStart = offsetX() / pixelsPerSample - 1
    val timeSpanSize = totalSamples - 1

    // With 500 lane samples and 1000 chart samples, the example above yields 99..598. At offsetX 0
    // the start is -1, clamped to 0, while the end becomes 498. toInt truncates fractional
    // indices, and the end never passes the last chart index.
    onAttachScreenshotToReport(
        IntRange(
            start = max(0, timeSpanStart.toInt()),
            endInclusive = min(chartDataSize - 1, (timeSpanStart + timeSpanSize).toInt())
        ),
        orientation
    )
}
