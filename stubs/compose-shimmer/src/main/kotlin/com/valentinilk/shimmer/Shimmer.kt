// Stand-in for com.valentinilk.shimmer (compose-shimmer): 1.4.0, its newest release, does not link
// with Compose 1.11. A band given by the theme's colors sweeps over the content from left to right,
// the colors' alpha masking what is drawn under it.
package com.valentinilk.shimmer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colors of the band (their alpha is what shows), its width and the time one sweep takes. */
data class ShimmerTheme(
    val shaderColors: List<Color>,
    val shimmerWidth: Dp,
    val durationMillis: Int,
)

val defaultShimmerTheme = ShimmerTheme(
    shaderColors = listOf(
        Color.Unspecified.copy(alpha = 0.25f),
        Color.Unspecified.copy(alpha = 1f),
        Color.Unspecified.copy(alpha = 0.25f),
    ),
    shimmerWidth = 400.dp,
    durationMillis = 1600,
)

val LocalShimmerTheme: ProvidableCompositionLocal<ShimmerTheme> = staticCompositionLocalOf { defaultShimmerTheme }

@Composable
fun Modifier.shimmer(): Modifier {
    val theme = LocalShimmerTheme.current
    val progress by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(theme.durationMillis, easing = LinearEasing), RepeatMode.Restart),
    )
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val width = theme.shimmerWidth.toPx()
            // The band starts fully left of the content and ends fully right of it.
            val start = -width + (size.width + width) * progress
            drawRect(
                brush = Brush.linearGradient(theme.shaderColors, Offset(start, 0f), Offset(start + width, 0f)),
                blendMode = BlendMode.DstIn,
            )
        }
}
