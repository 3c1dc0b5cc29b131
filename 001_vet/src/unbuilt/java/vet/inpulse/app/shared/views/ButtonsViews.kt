/*
 * Provides shared Compose buttons: an elevated text-and-icon button, a circular icon-only button
 * built from modifiers, and buttons that switch their content according to a ButtonStatus. Each
 * ImageVector overload turns its vector into a Painter with rememberVectorPainter and passes
 * everything to its Painter counterpart. Every status button goes through GenericStatusButton,
 * which blocks clicks while IN_PROGRESS and animates between the idle and progress content. The
 * Button or TextButton container is supplied as a lambda. The progress-indicator variants only
 * build that content from two strings and a small spinner.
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
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
 * Either icon or text may be null. With both null the button has no content, and with one null the
 * 4dp gap is not added. The icon always comes before the text and has no contentDescription, so
 * only the text is announced.
 */
@Composable
fun DefaultButton(
    onClick: () -> Unit,
    text: String? = null,
    iconPainter: Painter? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
    iconSize: Dp = 18.dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    ElevatedButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (iconPainter != null) Icon(
                painter = iconPainter,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
            )

            if (text != null) Text(text = text, style = textStyle)
        }
    }
}

@Composable
fun DefaultButton(
    onClick: () -> Unit,
    text: String? = null,
    iconImageVector: ImageVector?,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
    iconSize: Dp = 18.dp,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The arguments are positional, so their order must match the Painter overload's parameters.
    // iconImageVector has no default, so a call that leaves out the icon resolves to the Painter
    // overload. A null vector becomes a null painter and gives a text-only button.
    DefaultButton(
        onClick,
        text,
        iconImageVector?.let { rememberVectorPainter(it) },
        textStyle,
        iconSize,
        modifier,
        enabled
    )
}

@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    painter: Painter,
    iconSize: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f
) {
    // When disabled, the container is onSurface at 12% alpha and the icon uses onSurfaceVariant,
    // so the caller's tint is ignored.
    val colorContainer = if (enabled) MaterialTheme.colorScheme.surfaceContainerLow else
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)

    val colorContent = if (enabled) tint else
        MaterialTheme.colorScheme.onSurfaceVariant

    // The circle is the larger of iconSize + 16dp and 40dp. For example, an 18dp icon gives 34dp,
    // raised to 40dp, while a 32dp icon gives 48dp.
    val minRippleSize = 40.dp
    val rippleSize = iconSize + 16.dp

    // The modifiers are applied in order: minimumInteractiveComponentSize may enlarge the touch
    // target beyond the drawn circle, then shadow, clip and background draw the circle, and
    // clickable comes last so its ripple stays inside the clipped circle. The remembered
    // interaction source lasts across recompositions. When enabled is false, clickable ignores
    // taps.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .size(if (rippleSize > minRippleSize) rippleSize else minRippleSize)
            .shadow(elevation = 1.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(colorContainer, CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                enabled = enabled,
                role = Role.Button,
                indication = ripple(),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
    ) {
        // rotate only changes how the icon is drawn, turning it by iconRotation degrees about its
        // centre. It does not change the layout size.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(iconSize)
                .rotate(iconRotation),
            tint = colorContent
        )
    }
}

@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    iconSize: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f
) {
    // The painter is remembered for this imageVector, and the other arguments are passed in the
    // Painter overload's parameter order.
    DefaultIconButton(
        onClick,
        painter = rememberVectorPainter(imageVector),
        iconSize,
        tint,
        modifier,
        enabled,
        iconRotation
    )
}

/**
 * buttonContainer receives the modifier, the computed interactable flag, the click handler and the
 * content to place inside it. Because the container is a lambda, one copy of the status logic
 * serves both filled and text buttons.
 */
@Composable
private fun GenericStatusButton(
    modifier: Modifier,
    status: ButtonStatus,
    enabled: Boolean,
    onClick: () -> Unit,
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    buttonContainer: @Composable (
        Modifier, Boolean, () -> Unit, @Composable RowScope.() -> Unit
    ) -> Unit
) {
    // Clicks are disabled while IN_PROGRESS, so repeated taps cannot start onClick again. The
    // button also takes on the container's disabled look during that time.
    val isInteractable = enabled && status != ButtonStatus.IN_PROGRESS

    buttonContainer(modifier, isInteractable, onClick) {
        // AnimatedContent animates each change of status with its default transition. Inside the
        // lambda, `action` is the state for that piece of content, so outgoing content keeps
        // drawing its own state while it animates out. Any status other than IDLE shows
        // progressContent.
        AnimatedContent(targetState = status) { action ->
            when (action) {
                ButtonStatus.IDLE -> {
                    idleContent()
                }

                else -> progressContent()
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
    onClick: () -> Unit
) {
    // Fills the generic container with a Material 3 Button and passes the caller's colors through
    // unchanged.
    GenericStatusButton(
        modifier = modifier,
        status = status,
        enabled = enabled,
        onClick = onClick,
        idleContent = idleContent,
        progressContent = progressContent,
        buttonContainer = { mod, enabledState, click, content ->
            Button(
                onClick = click,
                modifier = mod,
                enabled = enabledState,
                colors = colors,
                content = content
            )
        }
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
    onClick: () -> Unit
) {
    // Same as ButtonWithStatusView, but the container is a TextButton with text-button colors by
    // default.
    GenericStatusButton(
        modifier = modifier,
        status = status,
        enabled = enabled,
        onClick = onClick,
        idleContent = idleContent,
        progressContent = progressContent,
        buttonContainer = { mod, enabledState, click, content ->
            TextButton(
                onClick = click,
                modifier = mod,
                enabled = enabledState,
                colors = colors,
                content = content
            )
        }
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
    onClick: () -> Unit
) {
    // Idle shows only idleText. Progress shows a 16dp spinner in the primary color, an 8dp gap,
    // then progressText.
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
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner has no progress value, so it spins without end for as long as the
                // status is not IDLE.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Text(progressText)
            }
        },
        onClick = onClick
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
    onClick: () -> Unit
) {
    // Builds the same idle and progress content as ButtonWithProgressIndicatorView, placed in a
    // TextButton.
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
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Text(progressText)
            }
        },
        onClick = onClick
    )
}
