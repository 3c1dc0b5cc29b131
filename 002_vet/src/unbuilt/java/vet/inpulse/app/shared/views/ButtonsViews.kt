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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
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
 * A default button that displays an optional leading icon [Painter]
 * and optional [text], using the theme's typography.
 *
 * @param onClick Callback invoked when the button is clicked.
 * @param text The text to display inside the button (optional).
 * @param iconPainter The icon to display as a leading icon (optional).
 * @param textStyle Text style to use for the label; defaults to `bodySmall` from theme.
 * @param iconSize size to use for the icon.
 * @param modifier [Modifier] to be applied to the button.
 * @param enabled Controls the enabled state of the button.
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
    ElevatedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With both iconPainter and text null, the Row is empty and the button shows only its
            // own padding.
            if (iconPainter != null)
                // contentDescription is null, so the icon is decorative and text, when given, is
                // the only label read by accessibility services.
                Icon(
                    painter = iconPainter,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize)
                )
            if (text != null)
                Text(
                    text = text,
                    style = textStyle
                )
        }
    }
}

/**
 * An overload that accepts an optional [ImageVector] instead of a [Painter].
 */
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
    // The vector painter is only remembered while iconImageVector is non-null. Changing between
    // null and non-null changes which composable calls run here, so the remembered painter is
    // dropped and made again.
    DefaultButton(
        onClick,
        text,
        iconImageVector?.let { rememberVectorPainter(it) },
        textStyle,
        iconSize,
        modifier,
        enabled,
    )
}

/**
 * A default icon-only button using a [Painter].
 *
 * @param onClick Callback invoked when the button is clicked.
 * @param painter The icon painter to display inside the button.
 * @param size size to apply to the icon.
 * @param tint color to apply to the icon.
 * @param modifier [Modifier] to be applied to the button container.
 * @param enabled Controls the enabled state of the button.
 * @param iconRotation rotation in degrees to apply to icon; defaults to `0f`.
 *
 * Used for small, tappable icon buttons in the UI.
 */
@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    painter: Painter,
    size: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f
) {
    // When disabled, the background switches to onSurface and the icon to onSurfaceVariant, so the
    // caller's tint has no effect until enabled is true again. The colours change at once: despite
    // the "animated" names, no animation is applied here.
    val animatedColor = if (enabled) MaterialTheme.colorScheme.surfaceContainerLow else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val animatedIconColor = if (enabled) tint else MaterialTheme.colorScheme.onSurfaceVariant

    // Minimum touch target size for accessibility
    val minButtonSize = 40.dp
    // Worked example: the default 18.dp icon gives 18 + 16 = 34.dp, which is raised to 40.dp, so
    // the icon has 11.dp of padding on each side. A 32.dp icon gives 48.dp, already past the
    // floor, so the value stays 48.dp.
    val buttonSize = (size + 16.dp).coerceAtLeast(minButtonSize)

    // The interaction source is remembered so it stays the same across recompositions. A new
    // instance on each recomposition would drop the pressed state in the middle of a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The same CircleShape is passed to shadow, clip and background so the three outlines match.
    val shape = CircleShape

    // minimumInteractiveComponentSize runs before size, so the outer layout can reserve a larger
    // touch area while the drawn circle keeps buttonSize. The shadow is applied before the clip so
    // it is not cut away by the clip. The clip then keeps the ripple from clickable inside the
    // circle.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .size(buttonSize)
            .shadow(1.dp, shape)
            .clip(shape)
            .background(color = animatedColor, shape = shape)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The rotation is applied after size, so the icon turns about its own centre inside the
        // fixed size box. It does not change the button's layout bounds.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .rotate(iconRotation),
            tint = animatedIconColor
        )
    }
}

/**
 * An overload which accepts an [ImageVector] instead of a [Painter].
 */
@Composable
fun DefaultIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    size: Dp = 18.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconRotation: Float = 0f
) {
    // rememberVectorPainter is always called here, unlike the nullable overload, because
    // imageVector cannot be null.
    DefaultIconButton(
        onClick,
        rememberVectorPainter(imageVector),
        size,
        tint,
        modifier,
        enabled,
        iconRotation,
    )
}

/**
 * A generic status-aware button that displays different content depending on
 * the current [status].
 *
 * @param modifier [Modifier] to be applied to the button.
 * @param status The current [ButtonStatus] value.
 * @param enabled Controls the enabled state of the button.
 * @param onClick The callback to run when the button is clicked (not called while
 *   [status] is [ButtonStatus.IN_PROGRESS]).
 * @param idleContent Composable content to display when status is not [ButtonStatus.IN_PROGRESS].
 * @param progressContent Composable content to display when status is [ButtonStatus.IN_PROGRESS].
 * @param buttonContainer A composable function that creates the actual button. It
 *   receives a [Modifier], an effective `enabled` flag (which accounts for `status`),
 *   the click handler, and a content composable block ([AnimatedContent]) to render
 *   inside the button.
 *
 * > Implementation details: while [status] == [ButtonStatus.IN_PROGRESS], the rendered
 *   button is disabled.
 */
@Composable
private fun GenericStatusButton(
    modifier: Modifier,
    status: ButtonStatus,
    enabled: Boolean,
    onClick: () -> Unit,
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable (RowScope.() -> Unit),
    buttonContainer: @Composable ((Modifier, Boolean, () -> Unit, @Composable (RowScope.() -> Unit)) -> Unit),
) = buttonContainer(
    modifier,
    enabled && status != ButtonStatus.IN_PROGRESS,
    onClick,
    {
        // The AnimatedContent is keyed on status, so idleContent and progressContent are swapped
        // with a transition only when status changes. A change to enabled alone never animates.
        // Only IN_PROGRESS selects progressContent; every other ButtonStatus value shows
        // idleContent.
        AnimatedContent(status) { targetStatus ->
            if (targetStatus == ButtonStatus.IN_PROGRESS) progressContent() else idleContent()
        }
    }
)

/**
 * Button variant that uses a [GenericStatusButton] wrapper. Delegates to the
 * Material3 [Button] as the container which accepts [colors] and
 * other Material3 props.
 *
 * This composable simply forwards to [GenericStatusButton] and supplies a
 * buttonContainer implementation that calls the UI [Button] with the provided
 * [colors] and other defaulted props.
 */
@Composable
fun ButtonWithStatusView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    onClick: () -> Unit
) = GenericStatusButton(
    modifier,
    status,
    enabled,
    onClick,
    idleContent,
    progressContent
) { mod, outputEnabled, action, content ->
    // Use UI Button (Material3 composable) as the container, passing the
    // provided content composable into it.
    Button(
        onClick = action,
        modifier = mod,
        enabled = outputEnabled,
        colors = colors,
        content = content
    )
}

/**
 * Text button variant that reuses [GenericStatusButton]. The container uses
 * the UI [TextButton] composable and delegates its visual content to the
 * provided [idleContent] or [progressContent] slots.
 *
 * The wrapper handles switching between content variants based on [status]
 */
@Composable
fun TextButtonWithStatusView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    idleContent: @Composable RowScope.() -> Unit,
    progressContent: @Composable RowScope.() -> Unit,
    onClick: () -> Unit
) = GenericStatusButton(
    modifier,
    status,
    enabled,
    onClick,
    idleContent,
    progressContent
) { mod, outputEnabled, action, content ->
    // Use UI TextButton which expects a RowScope content slot.
    TextButton(
        onClick = action,
        modifier = mod,
        enabled = outputEnabled,
        colors = colors,
        content = content
    )
}

/**
 * Convenience variant of [ButtonWithStatusView] that renders a simple text
 * label when idle and a circular progress indicator with text ([progressText])
 * when in progress.
 *
 * The content inside the button is aligned to center
 */
@Composable
fun ButtonWithProgressIndicatorView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    idleText: String,
    progressText: String,
    onClick: () -> Unit
) = ButtonWithStatusView(
    modifier = modifier,
    status = status,
    enabled = enabled,
    colors = colors,
    idleContent = { Text(text = idleText) },
    progressContent = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The indicator is kept at 16.dp so it fits the height of the text label beside it.
            // Without this the button would grow taller while in progress.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.primary
            )
            Text(text = progressText)
        }
    },
    onClick = onClick,
)

/**
 * Text-button equivalent of [ButtonWithProgressIndicatorView] using
 * [TextButtonWithStatusView].
 */
@Composable
fun TextButtonWithProgressIndicatorView(
    modifier: Modifier = Modifier,
    status: ButtonStatus,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    idleText: String,
    progressText: String,
    onClick: () -> Unit
) = TextButtonWithStatusView(
    modifier = modifier,
    status = status,
    enabled = enabled,
    colors = colors,
    idleContent = { Text(text = idleText) },
    progressContent = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The indicator is kept at 16.dp as in ButtonWithProgressIndicatorView, so both
            // progress buttons keep the same height while in progress.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.primary
            )
            Text(text = progressText)
        }
    },
    onClick = onClick,
)
