package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import vet.inpulse.app.shared.views.drawBorderLine
import vet.inpulse.app.shared.views.drawFocusedArea
import vet.inpulse.app.shared.views.drawUnfocusedArea

// Paints the focused and unfocused lanes of the mini holter screenshot preview and their border lines.
private fun writeCanvasSize(state: MutableState<Size>, value: Size) {
    state.value = value
}

private fun readLaneIndexesSize(state: State<Int>): Int {
    return state.value
}

private fun readDrawFullLanes(state: State<Int>): Int {
    return state.value
}

private fun readTotalSamples(state: State<Int>): Int {
    return state.value
}

private fun readFirstFocusedLaneX(state: MutableState<Float>): Float {
    return state.value
}

private fun readCanvasSize(state: MutableState<Size>): Size {
    return state.value
}

/**
 * Draws the focused region as a run of lane rows, greying everything else: a partial first lane,
 * then full lanes, then a partial last lane, with border lines around the focused shape.
 */
private fun DrawScope.drawMiniHolterLanes(
    pixelsPerSample: Float,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    laneHeight: Float,
    canvasSize: MutableState<Size>,
    firstFocusedLaneXPosition: MutableState<Float>,
    totalSamples: State<Int>,
    drawFullLanes: State<Int>,
    laneIndexesSize: State<Int>,
    unfocusedColor: Color,
    focusedColor: Color,
    borderColor: Color
) {
    // The current draw size is stored first, so that every width and height read later in this
    // pass matches what is being drawn.
    writeCanvasSize(canvasSize, size)

    val lineWidth = readCanvasSize(canvasSize).width
    // The first focused lane runs from firstFocusedLaneX to the right edge. It is empty when that
    // X is at or past the width.
    val firstFocusedLaneWidth = lineWidth - readFirstFocusedLaneX(firstFocusedLaneXPosition)

    // Samples left for the last focused lane are the total, minus what fits right of
    // firstFocusedLaneX, minus the full lanes (drawFullLanes times laneIndexesSize). Example: 1000
    // total, 200 px at 2 px per sample gives 100, and 2 full lanes of 300 give 600, leaving 300
    // samples, which is 600 px.
    var lastFocusedLaneSamples = readTotalSamples(totalSamples) -
            (firstFocusedLaneWidth / pixelsPerSample) -
            (readDrawFullLanes(drawFullLanes) * readLaneIndexesSize(laneIndexesSize))
    var lastFocusedLaneWidth = lastFocusedLaneSamples * pixelsPerSample

    // First focused lane
    val firstFocusedLaneYPosition = animatedOffsetY.value
    // Bottom of the first lane and top of the full lanes. Both follow the animated Y offset, so
    // the whole block scrolls together.
    val animatedOffsetYLaneHeight = firstFocusedLaneYPosition + laneHeight


    // Keeps lanes that the animated offset pushes past the canvas from painting outside it.
    clipRect(
        left = 0f,
        top = 0f,
        right = size.width,
        bottom = size.height,
        clipOp = ClipOp.Intersect,
    ) {
        // Draw Unfocused Area Above First Focused Lane if needed
        if (firstFocusedLaneYPosition > 0) {
            drawUnfocusedArea(
                unfocusedColor, Offset(0f, 0f),
                Size(lineWidth, firstFocusedLaneYPosition)
            )
        }

        // Draw Unfocused Area Left Of First Focused Lane if needed
        if (readFirstFocusedLaneX(firstFocusedLaneXPosition) > 0f) {
            drawUnfocusedArea(
                unfocusedColor, Offset(0f, firstFocusedLaneYPosition),
                Size(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    laneHeight
                )
            )
        }

        // Draw First Focused Lane
        if (firstFocusedLaneWidth > 0f) {
            drawFocusedArea(
                focusedColor, Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Size(firstFocusedLaneWidth, laneHeight)
            )
            // Draw Borders for First Lane
            // Top Border
            drawBorderLine(
                borderColor,
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Offset(
                    readFirstFocusedLaneX(
                        firstFocusedLaneXPosition
                    ) + firstFocusedLaneWidth,
                    firstFocusedLaneYPosition
                )
            )

            // Left Border
            drawBorderLine(
                borderColor,
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    animatedOffsetYLaneHeight
                )
            )
        }

        // Draw Full Lanes
        drawFocusedArea(
            focusedColor,
            Offset(
                0f,
                animatedOffsetYLaneHeight
            ),
            Size(lineWidth, laneHeight * readDrawFullLanes(drawFullLanes))
        )

        // Draw Borders for Full Lanes
        // Top Border
        drawBorderLine(
            borderColor,
            Offset(
                0f,
                animatedOffsetYLaneHeight
            ),
            Offset(
                readFirstFocusedLaneX(firstFocusedLaneXPosition),
                animatedOffsetYLaneHeight
            )
        )

        // Last Focused Lane
        var lastFocusedLaneYPosition =
            firstFocusedLaneYPosition + (readDrawFullLanes(drawFullLanes) + 1) * laneHeight
        // With zero or negative remainder, nothing of the last lane is drawn, and
        // lastFocusedLaneYPosition stays just below the full lanes for the closing unfocused fill.
        if (lastFocusedLaneWidth > 0f) {
            drawFocusedArea(
                focusedColor,
                Offset(0f, lastFocusedLaneYPosition),
                Size(lastFocusedLaneWidth, laneHeight)
            )

            // When the remainder is wider than one line, it spills onto the next lane. Only one
            // extra lane is handled, so lastFocusedLaneWidth must stay below twice lineWidth to be
            // drawn fully.
            if (lastFocusedLaneWidth > lineWidth) {
                lastFocusedLaneYPosition += laneHeight
                lastFocusedLaneWidth -= lineWidth
                drawFocusedArea(
                    focusedColor,
                    Offset(0f, lastFocusedLaneYPosition),
                    Size(lastFocusedLaneWidth, laneHeight)
                )
            }

            // Greys the rest of the last lane, to the right of the focused part.
            drawUnfocusedArea(
                unfocusedColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Size(lineWidth - lastFocusedLaneWidth, laneHeight)
            )

            // Draw Borders for Last Focused Lane
            // Bottom Border
            drawBorderLine(
                borderColor,
                Offset(0f, lastFocusedLaneYPosition + laneHeight),
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition + laneHeight)
            )
            // Right Border
            drawBorderLine(
                borderColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition + laneHeight)
            )
            // Top Border
            drawBorderLine(
                borderColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Offset(lineWidth, lastFocusedLaneYPosition)
            )
        }

        // Fills from under the last focused lane to the canvas bottom. The height comes from the
        // stored canvas size, which was written at the start of this pass.
        drawUnfocusedArea(
            unfocusedColor,
            Offset(0f, lastFocusedLaneYPosition + laneHeight),
            Size(
                lineWidth,
                (readCanvasSize(canvasSize).height)
                        - (lastFocusedLaneYPosition + laneHeight)
            )
        )
    }
}
