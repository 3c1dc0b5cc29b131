/*
 * Builds a clickable bar button that switches between a spinner with an in-progress caption and a
 * badged icon with a title, all wrapped in InpTooltipView with the content description. One
 * animated colour, chosen by isSelected, is created here and handed to the spinner and to the
 * BadgeIconContent, InProgressTitleText and TitleTextContent helpers, so every part shifts colour
 * together. AnimatedContent keys on showProgressIndicator to swap the two layouts, while
 * AnimatedVisibility shows or hides the caption by showTitle.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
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
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
    selectedColor: Color = MaterialTheme.colorScheme.secondary,
    unselectedDefaultColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    titleStyle: TextStyle = MaterialTheme.typography.labelMedium,
    buttonShape: Shape = MaterialTheme.shapes.medium,
    badge: @Composable BoxScope.() -> Unit = {}
) {

    // The colour animates toward the new target whenever isSelected flips; passing the State
    // object rather than its value lets each helper read it itself.
    val colorAnimate = animateColorAsState(
        targetValue = if (isSelected) {
            selectedColor
        } else {
            unselectedDefaultColor
        }
    )

    InpTooltipView(contentDescription = contentDescription) {
        // Each branch builds a full Column carrying the modifier, clip and click handler, so the
        // button stays clickable while the spinner shows.
        AnimatedContent(
            targetState = showProgressIndicator,
            content = { inProgress ->
                Column(
                    modifier = modifier
                        .clip(buttonShape)
                        .clickable(onClick = onClick),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // inProgress is AnimatedContent's target value, not showProgressIndicator
                    // itself, so the outgoing layout keeps rendering its old state during the
                    // transition.
                    if (inProgress) {
                        CircularProgressIndicator(color = colorAnimate.value)
                        AnimatedVisibility(visible = showTitle) {
                            InProgressTitleText(
                                inProgressTitle = inProgressTitle,
                                titleStyle = titleStyle,
                                colorAnimate = colorAnimate
                            )
                        }
                    } else {
                        // The badge slot defaults to an empty lambda, so no badge is drawn unless
                        // one is passed.
                        BadgedBox(badge = badge) {
                            BadgeIconContent(
                                icon = icon,
                                colorAnimate = colorAnimate
                            )
                        }
                        AnimatedVisibility(visible = showTitle) {
                            TitleTextContent(
                                colorAnimate = colorAnimate,
                                titleStyle = titleStyle,
                                title = title
                            )
                        }
                    }
                }
            }
        )
    }
}
