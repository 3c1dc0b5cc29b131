/*
 * Shows a clickable rounded row that crossfades between caller content and a three-dot bouncing
 * indicator, driven by a loading flag. LoadingButton owns the fade: two animated alphas move in
 * opposite directions and are applied through graphics layers, so both children stay composed in
 * the same Box. LoadingIndicator gives each dot its own vertical offset, animated by a coroutine
 * keyed on the animating flag. LoadingDot draws each circle.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LoadingButton(
    lastRefreshDate: String? = "",
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    content: @Composable () -> Unit,
    onClick: (lastRefreshDate: String?) -> Unit,
) {
    // The two alphas always target opposite values, so once a fade ends only one child is visible.
    // Both stay laid out, so the Box is sized to the larger child.
    val contentAlpha by animateFloatAsState(if (loading) 0f else 1f)
    val loadingAlpha by animateFloatAsState(if (loading) 1f else 0f)

    Row(
        modifier = modifier.padding(8.dp)
            .clip(CircleShape)
            .clickable {
                // Clicks are not disabled while loading. The caller gets lastRefreshDate as
                // passed, which defaults to an empty string and may be null.
                onClick(lastRefreshDate)
            }
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            LoadingIndicator(
                modifier = Modifier.graphicsLayer {
                    // Reading the alpha inside the graphicsLayer block defers the state read to
                    // the draw phase, so fade frames redraw without recomposing the content.
                    alpha = loadingAlpha
                },
                animating = loading,
                indicatorSpacing = 4.dp,
                color = MaterialTheme.colorScheme.primary
            )

            Box(
                modifier = Modifier.graphicsLayer {
                    alpha = contentAlpha
                },
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }
    }
}

@Composable
private fun LoadingDot(
    color: Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(color)
    )
}

@Composable
private fun LoadingIndicator(
    animating: Boolean,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    indicatorSpacing: Dp = 4.dp
) {
    val indicatorSize = 6
    // With indicatorSize 6, each dot travels between -3 and +3, which are later applied as dp.
    val minOffsetY = (-indicatorSize / 2f)
    val maxOffsetY = (indicatorSize / 2f)
    val duration = 300
    // The delay is 100 ms, so the three dots start at 0, 100 and 200 ms, producing a wave.
    val delay = duration / 3
    val indicatorsCount = 3

    // Each dot bounces between +/- half the indicator size, staggered by its index.
    val offsets = List(indicatorsCount) { index ->
        var offsetY by remember(animating) { mutableStateOf(0F) }

        // Keying on animating cancels the running loop when loading stops. The remember(animating)
        // above resets offsetY to 0, so stopped dots rest centered.
        LaunchedEffect(animating) {
            if(!animating) return@LaunchedEffect

            val infiniteRepeatableSpec = infiniteRepeatable<Float>(
                animation = tween(durationMillis = duration),
                repeatMode = RepeatMode.Reverse,
                initialStartOffset = StartOffset(delay * index)
            )

            // With an infinite spec this call never returns while active. It goes from +3 to -3
            // over 300 ms, then reverses, writing offsetY on every frame.
            animate(
                initialValue = maxOffsetY,
                targetValue = minOffsetY,
                initialVelocity = 0f,
                animationSpec = infiniteRepeatableSpec
            ){ value, _ ->
                offsetY = value
            }
        }

        // Reading the state here makes every animation frame recompose the indicator.
        offsetY
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        offsets.forEach { offsetY ->
            LoadingDot(
                modifier = Modifier
                    .padding(horizontal = indicatorSpacing)
                    .width(12.dp)
                    .aspectRatio(1f)
                    .offset(y = offsetY.dp),
                color = color
            )
        }
    }
}
