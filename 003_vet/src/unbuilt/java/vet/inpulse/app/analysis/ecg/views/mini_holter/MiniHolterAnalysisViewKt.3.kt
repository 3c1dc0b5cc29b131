/*
 * Draws a canvas overlay that marks which part of a lane-wrapped sample stream is in focus: a
 * partial first lane, a block of whole lanes and a partial last lane, with unfocused fill and
 * border lines around them. Sample counts from lanes become pixel widths through pixelsPerSample
 * and the canvas width. The vertical start comes from counting non-positive entries in
 * laneYPositions and is animated whenever that count changes. Derived states read the canvas size,
 * which the draw block writes back, so the whole-lane count is recomputed once the first draw has
 * stored the real size.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.clipRect
import vet.inpulse.app.shared.views.drawBorderLine
import vet.inpulse.app.shared.views.drawFocusedArea
import vet.inpulse.app.shared.views.drawUnfocusedArea
import kotlin.math.floor

// Draws the lane overlay of the mini holter screenshot preview: the unfocused areas,
// the focused lanes and their border lines, clipped to the canvas.
@Composable
private fun MiniHolterScreenshotSizePreviewView(
    pixelsPerSample: Float,
    laneHeight: Float,
    laneYPositions: State<List<Float>>,
    lanes: List<List<Float>>
) {
    val borderColor = MaterialTheme.colorScheme.outline
    val unfocusedColor = MaterialTheme.colorScheme.outlineVariant
    val focusedColor = MaterialTheme.colorScheme.primary

    // Starts at Size.Zero and is written only from the draw block; because it is state, each write
    // invalidates drawFullLanes.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // A val held at its initial 0f, so every width below that subtracts it uses the full canvas
    // width.
    val firstFocusedLaneXPosition by remember { mutableStateOf(0f) }
    // Lane index where the focused area starts; only the effect below changes it, and only after
    // its animation finishes.
    var firstFocusedLaneYPositionIndex by remember { mutableIntStateOf(0) }

    // Counts positions at or above the top edge, e.g. [-80, 0, 80] gives 2; it is recomputed
    // whenever laneYPositions changes because the State is read inside.
    val laneIndexesSize by remember {
        derivedStateOf { laneYPositions.value.count { it <= 0 } }
    }

    // Keyed on lanes, so passing a new list rebuilds the derived state; e.g. lanes of 500, 500 and
    // 800 samples give 1800f.
    val totalSamples by remember(lanes) {
        derivedStateOf { lanes.sumOf { it.size }.toFloat() }
    }

    // Keyed on pixelsPerSample, while canvasSize and totalSamples are read as state and also
    // trigger recomputation. Example: width 1000, pixelsPerSample 2 and 1800 samples give 500
    // samples per lane and 500 in the first lane, so floor(1300 / 500) = 2 whole lanes.
    val drawFullLanes by remember(pixelsPerSample) {
        derivedStateOf {
            val samplesPerLane = canvasSize.width / pixelsPerSample
            // Before the first draw the width is zero, so this guard returns 0 lanes.
            if (samplesPerLane <= 0f) {
                0
            } else {
                val firstFocusedLaneSamples = (canvasSize.width - firstFocusedLaneXPosition) / pixelsPerSample

                // floor drops the partial trailing lane, which is drawn separately as the last
                // focused lane.
                val wholeLanesCount = floor((totalSamples - firstFocusedLaneSamples) / samplesPerLane)

                wholeLanesCount.toInt()
            }
        }
    }

    // Remembered once, so later changes of the index or laneHeight do not reset it; it starts at 0
    // because the index starts at 0.
    val animatedOffsetY = remember { Animatable(firstFocusedLaneYPositionIndex * laneHeight) }

    // Restarts whenever the list value changes by equality, cancelling any running animation.
    LaunchedEffect(laneYPositions.value) {
        val unaryOffset = laneYPositions.value.count { it <= 0 }

        if (firstFocusedLaneYPositionIndex != unaryOffset) {
            animatedOffsetY.animateTo(unaryOffset * laneHeight)
        }

        // Assigned only after animateTo returns; a cancelled run leaves the old index, and the
        // next run compares against it.
        firstFocusedLaneYPositionIndex = unaryOffset
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Storing the size while drawing updates the state that drawFullLanes reads, which
        // schedules another draw with the real width.
        canvasSize = size

        val lineWidth = canvasSize.width
        val firstFocusedLaneWidth = lineWidth - firstFocusedLaneXPosition

        // samples left over for the last, partly focused lane
        val lastFocusedLaneSamples =
            totalSamples - firstFocusedLaneWidth / pixelsPerSample - drawFullLanes * laneIndexesSize
        // A var because the overflow branch below subtracts one line width from it.
        var lastFocusedLaneWidth = lastFocusedLaneSamples * pixelsPerSample

        // Reading the Animatable value inside the draw block makes each animation frame redraw the
        // overlay.
        val firstFocusedLaneYPosition = animatedOffsetY.value
        val animatedOffsetYLaneHeight = firstFocusedLaneYPosition + laneHeight

        // Clipping keeps areas that reach past the canvas, such as lanes below the bottom edge,
        // inside its bounds.
        clipRect(0f, 0f, size.width, size.height) {
            // upper unfocused area
            if (firstFocusedLaneYPosition > 0) {
                // Covers everything above the animated top, so it grows and shrinks with the
                // animation.
                drawUnfocusedArea(unfocusedColor, Offset(0f, 0f), Size(lineWidth, firstFocusedLaneYPosition))
            }

            // unfocused area left of the first focused lane
            if (firstFocusedLaneXPosition > 0) {
                drawUnfocusedArea(
                    unfocusedColor,
                    Offset(0f, firstFocusedLaneYPosition),
                    Size(
                        firstFocusedLaneXPosition,
                        laneHeight
                    )
                )
            }

            // first focused lane
            if (firstFocusedLaneWidth > 0) {
                drawFocusedArea(
                    focusedColor,
                    Offset(firstFocusedLaneXPosition, firstFocusedLaneYPosition),
                    Size(firstFocusedLaneWidth, laneHeight)
                )

                // first focused lane borders
                drawBorderLine(
                    borderColor,
                    Offset(firstFocusedLaneXPosition, firstFocusedLaneYPosition),
                    Offset(
                        firstFocusedLaneXPosition + firstFocusedLaneWidth,
                        firstFocusedLaneYPosition
                    )
                )

                // Left border of the first lane, from its top to its bottom; with an x position of
                // 0 it lies on the canvas edge.
                drawBorderLine(
                    borderColor,
                    Offset(
                        firstFocusedLaneXPosition,
                        firstFocusedLaneYPosition
                    ),
                    Offset(
                        firstFocusedLaneXPosition,
                        animatedOffsetYLaneHeight
                    )
                )
            }

            // full focused lanes
            drawFocusedArea(
                focusedColor,
                Offset(0f, animatedOffsetYLaneHeight),
                Size(lineWidth, laneHeight * drawFullLanes)
            )

            // full focused lanes upper border below the left unfocused area
            drawBorderLine(
                borderColor,
                Offset(0f, animatedOffsetYLaneHeight),
                Offset(
                    firstFocusedLaneXPosition,
                    animatedOffsetYLaneHeight
                )
            )

            // lower lanes
            var lastFocusedLaneYPosition = firstFocusedLaneYPosition + (drawFullLanes + 1) * laneHeight

            // last left focused lane
            if (lastFocusedLaneWidth > 0) {
                // Starts below the first lane and the whole lanes; e.g. a top of 80, 2 whole lanes
                // and height 80 give y = 320.
                drawFocusedArea(
                    focusedColor,
                    Offset(0f, lastFocusedLaneYPosition),
                    Size(
                        lastFocusedLaneWidth,
                        laneHeight
                    )
                )

                // overflow into an additional lane
                if (lastFocusedLaneWidth > lineWidth) {
                    // Width past one line wraps to the next lane: e.g. 1300 px on a 1000 px line
                    // leaves 300 px drawn one lane lower.
                    lastFocusedLaneYPosition += laneHeight
                    lastFocusedLaneWidth -= lineWidth
                    // The unfocused rest, the borders and the lower unfocused area that follow all
                    // use the moved position and width.
                    drawFocusedArea(
                        focusedColor,
                        Offset(0f, lastFocusedLaneYPosition),
                        Size(
                            lastFocusedLaneWidth,
                            laneHeight
                        )
                    )
                }

                // last right unfocused lane
                drawUnfocusedArea(
                    unfocusedColor,
                    Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                    Size(
                        lineWidth - lastFocusedLaneWidth,
                        laneHeight
                    )
                )

                // last left focused lane borders
                // lower
                drawBorderLine(
                    borderColor,
                    Offset(0f, lastFocusedLaneYPosition + laneHeight),
                    Offset(
                        lastFocusedLaneWidth,
                        lastFocusedLaneYPosition + laneHeight
                    )
                )

                // right
                drawBorderLine(
                    borderColor,
                    Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                    Offset(
                        lastFocusedLaneWidth,
                        lastFocusedLaneYPosition + laneHeight
                    )
                )

                // upper border of the unfocused rest
                drawBorderLine(
                    borderColor,
                    Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                    Offset(
                        lineWidth,
                        lastFocusedLaneYPosition
                    )
                )
            }

            // lower unfocused area
            drawUnfocusedArea(
                unfocusedColor,
                Offset(0f, lastFocusedLaneYPosition + laneHeight),
                Size(
                    lineWidth,
                    canvasSize.height - (lastFocusedLaneYPosition + laneHeight)
                )
            )
        }
    }
}
