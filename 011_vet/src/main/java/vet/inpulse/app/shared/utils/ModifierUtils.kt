/*
 * Draws any chosen sides of a border behind a composable's content, as straight lines measured
 * from the draw scope's size. The colour default reads the Material theme, so the modifier must be
 * built during composition.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Extension function to simplify border management based on the actually consumed Modifier.
 */

@Composable
fun Modifier.drawBorders(
    borderWidth: Dp = 1.dp,
    color: Color = MaterialTheme.colorScheme.onSurface,
    left: Boolean = true,
    top: Boolean = true,
    right: Boolean = true,
    bottom: Boolean = true,
): Modifier =
    this.drawBehind {
        val strokeWidth = borderWidth.toPx()
        // Lines are centred on their path, so insetting enabled sides by half the stroke keeps it
        // inside the bounds: at 4px width and 100px size, left and right sit at 2 and 98 and cover
        // 0–4 and 96–100.
        val strokeWidthHalf = strokeWidth / 2
        val xInit = if (left) strokeWidthHalf else 0f
        val yInit = if (top) strokeWidthHalf else 0f
        // A disabled side keeps its coordinate at the edge, so the neighbouring lines run the full
        // length.
        val xEnd = size.width - if (right) strokeWidthHalf else 0f
        val yEnd = size.height - if (bottom) strokeWidthHalf else 0f

        if (left) {
            drawLine(
                color = color,
                start = Offset(xInit, yInit),
                end = Offset(xInit, yEnd),
                strokeWidth = strokeWidth,
            )
        }
        if (top) {
            drawLine(
                color = color,
                start = Offset(xInit, yInit),
                end = Offset(xEnd, yInit),
                strokeWidth = strokeWidth,
            )
        }
        if (right) {
            drawLine(
                color = color,
                start = Offset(xEnd, yInit),
                end = Offset(xEnd, yEnd),
                strokeWidth = strokeWidth,
            )
        }
        if (bottom) {
            drawLine(
                color = color,
                start = Offset(xInit, yEnd),
                end = Offset(xEnd, yEnd),
                strokeWidth = strokeWidth,
            )
        }
    }
