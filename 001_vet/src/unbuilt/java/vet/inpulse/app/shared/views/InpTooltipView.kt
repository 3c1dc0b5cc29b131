/*
 * Shows a Material 3 plain tooltip with the given text over optional anchor content, and builds a
 * position provider that places a tooltip level with its anchor's left edge. Callers can pass the
 * provider from rememberStartAlignedTooltipPositionProvider to InpTooltipView in place of the
 * default plain-tooltip placement. The default state is persistent, so the tooltip does not
 * dismiss itself after a timeout.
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

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun InpTooltipView(
    modifier: Modifier = Modifier,
    contentDescription: String,
    tooltipPositionProvider: PopupPositionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
    state: TooltipState = rememberTooltipState(isPersistent = true),
    contentAlign: TextAlign = TextAlign.Center,
    content: @Composable (() -> Unit)? = null,
) {
    TooltipBox(
        positionProvider = tooltipPositionProvider,
        tooltip = {
            PlainTooltip {
                // The contentAlign setting only affects text that wraps onto several lines inside
                // the tooltip bubble.
                Text(
                    text = contentDescription,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = contentAlign,
                )
            }
        },
        state = state,
        modifier = modifier,
    ) {
        // When content is null, the anchor is empty, so there is nothing to long-press or hover to
        // show the tooltip.
        content?.invoke()
    }
}

@Composable
fun rememberStartAlignedTooltipPositionProvider(
    spacingBetweenTooltipAndAnchor: Dp = 8.dp,
): PopupPositionProvider {
    val density = LocalDensity.current
    // Spacing is turned into whole pixels here because the position math runs on integer pixel
    // bounds.
    val spacingPx = with(density) { spacingBetweenTooltipAndAnchor.roundToPx() }

    // Keyed on spacingPx, so a new provider is made only when the rounded spacing changes, not on
    // every recomposition.
    return remember(spacingPx) {
        object : PopupPositionProvider {
            /**
             * Example: window 400 wide, popup 150, anchor left 300, so x is clamped to 250; a
             * popup wider than the window gets x = 0.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Align with the anchor's left edge, kept inside the window horizontally
                val x = anchorBounds.left.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

                // Prefer above the anchor; fall back to below when there is no room
                var y = anchorBounds.top - popupContentSize.height - spacingPx
                // Example: anchor top 20, popup height 30, spacing 8 gives y = -18, so the popup
                // goes to anchor bottom + 8.
                if (y < 0) {
                    y = anchorBounds.bottom + spacingPx
                }

                return IntOffset(x, y)
            }
        }
    }
}
