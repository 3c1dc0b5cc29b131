/*
 * DrawScope extension helpers for drawing a fixed-width border line and filled rectangles that
 * mark focused or unfocused regions.
 */
package vet.inpulse.app.shared.views

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Stroke width is fixed at 2 pixels.
 */
fun DrawScope.drawBorderLine(color: Color, start: Offset, end: Offset) {
    drawLine(
        color = color,
        start = start,
        end = end,
        strokeWidth = 2f
    )
}

/**
 * Fills the whole rectangle, starting at topLeft.
 */
fun DrawScope.drawFocusedArea(color: Color, topLeft: Offset, size: Size) {
    drawRect(
        color = color,
        topLeft = topLeft,
        size = size
    )
}

/**
 * Draws the same way as drawFocusedArea, so the colour the caller passes is what tells the two
 * regions apart.
 */
fun DrawScope.drawUnfocusedArea(color: Color, topLeft: Offset, size: Size) {
    drawRect(
        color = color,
        topLeft = topLeft,
        size = size
    )
}
