/*
 * Shared Compose buttons in a few families. DefaultButton and DefaultIconButton each have a
 * Painter version that does the drawing, and an ImageVector version that turns the vector into a
 * remembered painter and passes everything on. The status buttons all go through the private
 * GenericStatusButton. It takes a container lambda, so filled Button and TextButton share one
 * rule: the button is disabled while the status is IN_PROGRESS, and AnimatedContent switches
 * between idle and progress content when the status changes. The ProgressIndicator versions build
 * on this and supply only the two texts, with a small spinner beside the progress text.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Elevated button showing an optional icon, then optional text. Both may be null, in which case
 * the button holds an empty Row. The icon gets no content description, so any text is the only
 * label.
 */
@Composable
fun DefaultButton(
    onClick: () -> Unit,
    text: String? = null,
    iconPainter: Painter? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
    iconSize: Dp = 18.dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    ElevatedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes first, and the 4dp spacing applies only when both icon and text are
            // present.
            iconPainter?.let {
                Icon(
                    painter = it,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                )
            }
            text?.let {
                Text(
                    text = it,
                    style = textStyle,
                )
            }
        }
    }
}

@Composable
fun DefaultButton(
    onClick: () -> Unit,
    text: String? = null,
    iconImageVector: ImageVector? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
    iconSize: Dp = 18.dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A null vector gives a null painter, so the Painter overload draws no icon. The painter is
    // remembered per vector across recompositions.
    DefaultButton(
        onClick = onClick,
        text = text,
        iconPainter = iconImageVector?.let { rememberVectorPainter(it) },
        textStyle = textStyle,
        iconSize = iconSize,
        modifier = modifier,
        enabled = enabled,
    )
}

@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    painter: Painter,
    size: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f,
) {
    // When disabled, the background is onSurface at 12% alpha instead of the container colour.
    val bgColor =
        if (enabled) {
            MaterialTheme.colorScheme.surfaceContainerLow
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
        }
    // This shadows the tint parameter, so a caller's tint has no effect while the button is
    // disabled.
    val tint =
        if (enabled) {
            tint
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    // The circle is the icon size plus 8dp padding per side, never smaller than 40dp. For example,
    // size 18dp gives 34dp, which becomes 40dp, while size 30dp gives 46dp, which is kept.
    val containerSize = size + 16.dp
    val minimumSize = if (containerSize > 40.dp) containerSize else 40.dp
    // Remembered so the ripple's press state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = CircleShape

    // The modifier order matters. The touch-target minimum is applied before the visual size, the
    // shadow is drawn before clipping so it is not cut off, and clip comes before clickable so the
    // ripple stays inside the circle.
    Box(
        modifier =
            modifier
                .minimumInteractiveComponentSize()
                .size(minimumSize)
                .shadow(elevation = 1.dp, shape = shape)
                .clip(shape)
                .background(color = bgColor, shape = shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = ripple(),
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Only the icon rotates, by iconRotation degrees, while the circle stays fixed. There is
        // no content description.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(size).rotate(iconRotation),
            tint = tint,
        )
    }
}

@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    size: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f,
) {
    DefaultIconButton(
        onClick = onClick,
        painter = rememberVectorPainter(imageVector),
        size = size,
        tint = tint,
        modifier = modifier,
        enabled = enabled,
        iconRotation = iconRotation,
    )
}

/**
 * The container lambda receives the caller's modifier, the enabled flag computed below, the click
 * action and the animated content. It must place them into a concrete button.
 */
@Composable
private fun GenericStatusButton(
    modifier: Modifier,
    status: ButtonStatus,
    enabled: Boolean,
    onClick: () -> Unit,
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    // Modifier, Enabled, OnClick, Content
    buttonContainer: @Composable
    (Modifier, Boolean, () -> Unit, @Composable RowScope.() -> Unit) -> Unit,
) {
    // For example, enabled=true with IN_PROGRESS gives false, so taps are ignored while work runs.
    // enabled=false stays false for every status.
    val isInteractable = enabled && status != ButtonStatus.IN_PROGRESS

    buttonContainer(modifier, isInteractable, onClick) {
        // The transition is keyed on the status value. Any status other than IN_PROGRESS shows
        // idle content, so a change between two such statuses still animates, with idle content on
        // both sides.
        AnimatedContent(
            targetState = status,
        ) { currentStatus ->
            when (currentStatus) {
                ButtonStatus.IN_PROGRESS -> progressContent()
                else -> idleContent()
            }
        }
    }
}

@Composable
fun ButtonWithStatusView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    onClick: () -> Unit,
) {
    // Filled Material Button container, using the caller's colours and the enabled flag computed
    // by GenericStatusButton.
    GenericStatusButton(
        modifier = modifier,
        status = status,
        enabled = enabled,
        onClick = onClick,
        idleContent = idleContent,
        progressContent = progressContent,
        buttonContainer = { mod, isEnabled, action, content ->
            Button(
                onClick = action,
                modifier = mod,
                enabled = isEnabled,
                colors = colors,
                content = content,
            )
        },
    )
}

@Composable
fun TextButtonWithStatusView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    onClick: () -> Unit,
) {
    // Same status logic as ButtonWithStatusView, but inside a TextButton with text-button colours
    // by default.
    GenericStatusButton(
        modifier = modifier,
        status = status,
        enabled = enabled,
        onClick = onClick,
        idleContent = idleContent,
        progressContent = progressContent,
        buttonContainer = { mod, isEnabled, action, content ->
            TextButton(
                onClick = action,
                modifier = mod,
                enabled = isEnabled,
                colors = colors,
                content = content,
            )
        },
    )
}

@Composable
fun ButtonWithProgressIndicatorView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    idleText: String,
    progressText: String,
    onClick: () -> Unit,
) {
    // Idle content is plain text. Progress content is a spinner followed by the progress text, 8dp
    // apart.
    ButtonWithStatusView(
        modifier = modifier,
        status = status,
        enabled = enabled,
        colors = colors,
        idleContent = {
            Text(text = idleText)
        },
        progressContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner is fixed at 16dp so it sits on the text line. Its colour is always
                // the theme primary, whatever colours are passed in.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
                // This text replaces idleText while the status is IN_PROGRESS.
                Text(text = progressText)
            }
        },
        onClick = onClick,
    )
}

@Composable
fun TextButtonWithProgressIndicatorView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    idleText: String,
    progressText: String,
    onClick: () -> Unit,
) {
    // Text-button version of ButtonWithProgressIndicatorView, with the same idle and progress
    // layout.
    TextButtonWithStatusView(
        modifier = modifier,
        status = status,
        enabled = enabled,
        colors = colors,
        idleContent = {
            Text(text = idleText)
        },
        progressContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed 16dp spinner in the theme primary colour, matching the filled version.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
                // This text is shown next to the spinner until the status leaves IN_PROGRESS.
                Text(text = progressText)
            }
        },
        onClick = onClick,
    )
}
