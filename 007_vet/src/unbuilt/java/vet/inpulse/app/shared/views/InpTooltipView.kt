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
 * Tooltip view to provide TooltipBox to the wrapped content.
 *
 * @param modifier The modifier to be applied to the element.
 * @param contentDescription The description of the element contained within the component.
 * @param content The content inside the component.
 */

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
    // With no content, an empty lambda is passed so TooltipBox still gets an anchor. The tooltip
    // then has nothing visible to attach to.
    TooltipBox(
        positionProvider = tooltipPositionProvider,
        tooltip = {
            PlainTooltip {
                Text(
                    text = contentDescription,
                    textAlign = contentAlign,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        state = state,
        modifier = modifier,
        content = content ?: {},
    )
}

/**
 * Remembers a [PopupPositionProvider] which will place the tooltip above the anchor, aligned to
 * its left edge.
 *
 * @param spacingBetweenTooltipAndAnchor The spacing between the tooltip and its anchor.
 */
@Composable
fun rememberStartAlignedTooltipPositionProvider(
    spacingBetweenTooltipAndAnchor: Dp = 8.dp
): PopupPositionProvider {
    val density = LocalDensity.current
    // Converted to pixels once here, because calculatePosition works in integer pixels and has no
    // density.
    val tooltipAnchorSpacing: Int = with(density) { spacingBetweenTooltipAndAnchor.roundToPx() }
    // Keyed on the spacing in pixels, so a change in density or spacing builds a new provider.
    // Otherwise the same instance is reused across recompositions.
    return remember(tooltipAnchorSpacing) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                var x = anchorBounds.left
                // Clamp so the tooltip stays inside the window horizontally. For example, an
                // anchor left of 900 in a 1000 px window with a 200 px wide popup gives x = 800.
                x = x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

                // try placing the tooltip above the anchor
                var y = anchorBounds.top - popupContentSize.height - tooltipAnchorSpacing
                // For example, an anchor top of 50 with a 60 px tall popup and 8 px spacing gives
                // y = -18, so the tooltip moves below the anchor.
                if (y < 0) {
                    // if there's not enough space above it, place it below
                    y = anchorBounds.bottom + tooltipAnchorSpacing
                }
                return IntOffset(x, y)
            }
        }
    }
}
