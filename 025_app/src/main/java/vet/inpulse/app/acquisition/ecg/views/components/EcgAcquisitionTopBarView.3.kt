package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.client.acquisition.persistence.RecordingState

/**
 * Left part of the ECG top bar: record control, save-back action and total acquisition time.
 * canRecord and recordingState are passed through to the content unchanged.
 */
@Composable
fun RowScope.EcgTopLeftButtons(
    isIconsVisible: Boolean,
    acquisitionTotalTime: String,
    onRecordRequest: () -> Unit,
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition?,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color,
    onSaveBackRequest: () -> Unit,
    canRecord: Boolean,
) {
    val isDarkTheme = LocalIsDarkTheme.current

    // Three-way choice: with icons hidden the time uses onSurface; with icons shown it uses
    // inverseOnSurface in light theme and the inherited content color in dark theme. The change is
    // animated rather than snapped.
    val timeColor = animateColorAsState(
        if (!isIconsVisible) {
            MaterialTheme.colorScheme.onSurface
        } else if (!isDarkTheme) {
            MaterialTheme.colorScheme.inverseOnSurface
        } else {
            LocalContentColor.current
        }
    )
    // Icons shown take the caller's buttonsColor; hidden, the record icon falls back to onSurface,
    // animated like the time color.
    val recordIconColor = animateColorAsState(
        if (isIconsVisible) buttonsColor else MaterialTheme.colorScheme.onSurface
    )

    // weight(1f) makes this box share the row's leftover width with other weighted children, and
    // fillMaxSize lets the content measure against that share through the constraints scope.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .weight(1f),
        contentAlignment = Alignment.CenterStart
    ) {
        // State objects are passed rather than their values, so the content reads the animated
        // colors itself and recomposes as they change.
        ecgTopLeftButtonsContent(
            onRecordRequest = onRecordRequest,
            recordingState = recordingState,
            canRecord = canRecord,
            isIconsVisible = isIconsVisible,
            iconSize = iconSize,
            recordingLottieData = recordingLottieData,
            recordingLottieProgress = recordingLottieProgress,
            recordIconColor = recordIconColor,
            onSaveBackRequest = onSaveBackRequest,
            buttonsColor = buttonsColor,
            acquisitionTotalTime = acquisitionTotalTime,
            timeColor = timeColor,
        )
    }
}

@Preview
@Composable
fun EcgAcquisitionTopBarViewPreview() {
    // The preview wraps its content in MaterialTheme so colorScheme and typography lookups
    // resolve.
    MaterialTheme {
        ecgAcquisitionTopBarViewPreviewContent()
    }
}

@Composable
private fun AnimatedVisibilityScope.acquisitionTopBarFinishButton(
    onFinishRequest: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
) {
    // The icon has no content description, so accessibility services get no label for this button.
    IconButton(onClick = onFinishRequest) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = buttonsColor
        )
    }
}

// True when the right-side component is narrower than the compact icon layout width.
private fun isCompactLayout(
    compactIconLayoutWidth: Dp,
    rightSideTopBarComponentWidth: MutableState<Dp>,
): Boolean {
    // Strictly less than: a width exactly equal to compactIconLayoutWidth counts as the full
    // layout, not compact.
    return rightSideTopBarWidth(rightSideTopBarComponentWidth = rightSideTopBarComponentWidth) <
        compactIconLayoutWidth
}

// Label of the theme toggle: offers the theme opposite to the current one.
@Composable
private fun themeModeLabel(isDarkMode: Boolean) {
    Text(
        text = if (isDarkMode) {
            stringResource(Res.string.light_theme)
        } else {
            stringResource(Res.string.dark_theme)
        },
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge
    )
}
