/*
 * Draws a highlight band over a rectangle mapped from a nullable value, and calls back after a
 * delay so the caller can clear the value. A non-null value starts both a timer that ends in
 * onEffectFinished and an opacity animation toward 0.3; a null value draws nothing.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

@Composable
fun <T> ValueTriggeredRectEffect(
    modifier: Modifier,
    value: T?,
    valueAsRect: (T) -> Rect,
    onEffectFinished: () -> Unit,
    color: Color = MaterialTheme.colorScheme.primary,
    duration: Duration = 2.seconds,
) {
    // Keyed on value, so each new value cancels the pending timer and restarts it; null returns
    // without calling back.
    LaunchedEffect(value) {
        value ?: return@LaunchedEffect
        delay(duration)
        onEffectFinished()
    }
    // The target alpha is 0.3 while a value is present and 0 otherwise.
    val animatedValue by animateFloatAsState(
        targetValue = if (value != null) 0.3f else 0.0f,
    )
    Canvas(
        modifier = modifier
    ) {
        value?.let {
            // Clips to the canvas bounds so parts of the rect outside the view are not drawn.
            clipRect(
                left = 0f,
                top = 0f,
                right = size.width,
                bottom = size.height,
            ) {
                val rect = valueAsRect(it)
                val currentColor = color.copy(alpha = animatedValue)
                // The gradient runs horizontally along the rect: transparent at both edges and at
                // full animated alpha in the middle, so a rect from x=0 to 100 is brightest at
                // x=50.
                val brush = Brush.Companion.linearGradient(
                    colors = listOf(
                        currentColor.copy(alpha = 0.0f),
                        currentColor,
                        currentColor.copy(alpha = 0.0f),
                    ),
                    start = Offset(rect.left, rect.top),
                    end = Offset(rect.right, rect.top),
                )
                drawRect(
                    brush = brush,
                    topLeft = Offset(rect.left, rect.top),
                    size = Size(
                        width = rect.right - rect.left,
                        height = rect.bottom - rect.top,
                    ),
                )
            }
        }
    }
}
