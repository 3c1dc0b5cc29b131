/*
 * Wraps a Material 3 plain tooltip around optional content and supplies a popup position provider
 * that lines up a popup's left edge with its anchor. InpTooltipView shows contentDescription as
 * small label text inside TooltipBox. By default it uses the stock plain-tooltip position provider
 * and a persistent, initially hidden state. The provider from
 * rememberStartAlignedTooltipPositionProvider can be passed in as tooltipPositionProvider to
 * replace that default placement.
 */
package vet.inpulse.app.shared.views

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Opt-in is required because TooltipBox and rememberTooltipState are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InpTooltipView(
    modifier: Modifier = Modifier,
    contentDescription: String,
    tooltipPositionProvider: PopupPositionProvider =
        TooltipDefaults.rememberPlainTooltipPositionProvider(),
    state: TooltipState = rememberTooltipState(
        initialIsVisible = false, isPersistent = true),
    contentAlign: TextAlign = TextAlign.Center,
    content: @Composable (() -> Unit)? = null
)
{
    TooltipBox(
        positionProvider = tooltipPositionProvider,
        tooltip = {
            PlainTooltip{Text(
                text = contentDescription,
                textAlign = contentAlign,
                style = MaterialTheme.typography.labelSmall)
            }
        },
        state = state,
        modifier = modifier
    ) {
        // With null content nothing is drawn inside the box, so the tooltip has no visible anchor.
        content?.invoke()
    }
}

@Composable
fun rememberStartAlignedTooltipPositionProvider(
    spacingBetweenTooltipAndAnchor: Dp = 8.dp
): PopupPositionProvider {
    val density = LocalDensity.current
    // Spacing is rounded to whole pixels because the position math works in IntOffset and IntRect.
    val spacingPx = with(density) { spacingBetweenTooltipAndAnchor.roundToPx() }

    // Keyed on spacingPx, so a change in density or spacing builds a new provider, while other
    // recompositions reuse the same one.
    return remember(spacingPx) {
        object : PopupPositionProvider {
            /**
             * Example with a 400 px window, a 150x40 popup and 8 px spacing: an anchor at left 300
             * is clamped to x=250. Anchor top 100 gives y=100-40-8=52, while anchor top 20 gives
             * -28, so the popup goes below at anchor bottom plus 8.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Align left edges
                val x = anchorBounds.left.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

                // Try top first
                var y = anchorBounds.top - popupContentSize.height - spacingPx

                // If it doesn't fit above, put it below
                if (y < 0) {
                    y = anchorBounds.bottom + spacingPx
                }

                // layoutDirection is ignored, so left edges are aligned even in right-to-left
                // layouts.
                return IntOffset(x, y)
            }
        }
    }
}
