/*
 * Draws one analysis-bar button that shows either a progress spinner or an icon with an optional
 * badge, each with an optional title underneath. A single tint is derived from isSelected and
 * shared by the spinner, icon and title, so all three change color together. Both states are
 * wrapped in a tooltip built from contentDescription. Both also keep the same clip and click
 * handling, so the button stays tappable while loading.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpTooltipView

@Composable
fun AnalysisBarButton(
    modifier: Modifier,
    title: String,
    inProgressTitle: String = "",
    contentDescription: String,
    isSelected: Boolean,
    showProgressIndicator: Boolean = false,
    showTitle: Boolean,
    icon: @Composable (color: Color) -> Unit,
    onClick: () -> Unit,
    selectedColor: Color = MaterialTheme.colorScheme.secondary,
    unselectedDefaultColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    titleStyle: TextStyle = MaterialTheme.typography.labelMedium,
    buttonShape: Shape = MaterialTheme.shapes.medium,
    badge: @Composable BoxScope.() -> Unit = {},
) {
    // Whenever isSelected flips, the tint animates from its current value toward the new target
    // rather than jumping, recomposing on each frame of the animation.
    val colorAnimate by animateColorAsState(if (isSelected) selectedColor else unselectedDefaultColor)

    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        // The branch reads the lambda's own state `it` rather than showProgressIndicator. That way
        // the outgoing content keeps drawing its old state while the transition runs.
        AnimatedContent(showProgressIndicator) {
            if (it) {
                // Clipping comes before clickable, so the press ripple stays inside buttonShape.
                // onClick still fires while the spinner is shown.
                Column(
                    modifier = modifier
                        .clip(buttonShape)
                        .clickable { onClick() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An indeterminate spinner at a fixed 24 dp, tinted with the same animated
                    // color as the title.
                    CircularProgressIndicator(
                        color = colorAnimate,
                        modifier = Modifier.size(24.dp)
                    )
                    // When showTitle toggles, the title animates in or out. inProgressTitle
                    // defaults to an empty string.
                    AnimatedVisibility(showTitle) {
                        Text(
                            text = inProgressTitle,
                            textAlign = TextAlign.Center,
                            color = colorAnimate,
                            style = titleStyle,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )
                    }
                }
            } else {
                Column(
                    modifier = modifier
                        .clip(buttonShape)
                        .clickable { onClick() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // BadgedBox overlays the badge slot on the icon's corner. The default badge
                    // lambda draws nothing.
                    BadgedBox(badge = badge) {
                        // The icon receives the animated color, so the caller decides how to apply
                        // the tint.
                        icon(colorAnimate)
                    }
                    AnimatedVisibility(showTitle) {
                        Text(
                            text = title,
                            textAlign = TextAlign.Center,
                            color = colorAnimate,
                            style = titleStyle,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Has the same type as the badge parameter and draws nothing.
 */
internal val analysisBarButtonContent: @Composable BoxScope.() -> Unit = {
}
