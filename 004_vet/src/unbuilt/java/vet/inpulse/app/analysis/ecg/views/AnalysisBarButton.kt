/*
 * Draws one analysis-bar button: an icon with an optional badge above an optional title, in a
 * clickable column wrapped in a tooltip. The icon and the title share one color, which animates
 * between the selected and unselected colors.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * Every styling parameter defaults to the current MaterialTheme, so callers need to pass only
 * state, content and the click handler.
 */
@Composable
fun AnalysisBarButton(
    modifier: Modifier,
    title: String,
    contentDescription: String,
    isSelected: Boolean,
    showTitle: Boolean,
    icon: @Composable (tint: Color) -> Unit,
    onClick: () -> Unit,
    selectedColor: Color = MaterialTheme.colorScheme.secondary,
    unselectedDefaultColor: Color = MaterialTheme.colorScheme.outline,
    titleStyle: TextStyle = MaterialTheme.typography.labelMedium,
    buttonShape: Shape = MaterialTheme.shapes.medium,
    badge: @Composable BoxScope.() -> Unit = {},
) {
    // Whenever isSelected changes, the color fades to the new target instead of jumping. The same
    // value tints both the icon and the title, so they change together.
    val colorAnimate by animateColorAsState(
        targetValue = if (isSelected) selectedColor
        else unselectedDefaultColor
    )

    InpTooltipView(tooltipText = contentDescription) {
        // The column is clipped before clickable is applied, so the click ripple stays inside
        // buttonShape.
        Column(
            modifier = modifier
                .clip(buttonShape)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BadgedBox(
                badge = badge
            ) {
                // The icon lambda receives the animated tint and must apply it itself.
                icon(colorAnimate)
            }
            // Toggling showTitle animates the label in or out instead of dropping it abruptly.
            AnimatedVisibility(showTitle) {
                Text(
                    modifier = Modifier.padding(horizontal = 4.dp),
                    text = title,
                    color = colorAnimate,
                    style = titleStyle
                )
            }
        }
    }
}
