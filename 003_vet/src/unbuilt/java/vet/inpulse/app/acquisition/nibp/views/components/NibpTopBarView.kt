/*
 * Draws the top bar of the NIBP acquisition screen: a logo, a countdown that shows only in
 * automatic mode, the patient summary, the connection state, the battery level and the action
 * buttons. The bar keeps only one piece of state of its own, the width it is given. That width and
 * the mode decide whether it uses a compact layout, which hides the text labels. Every button and
 * click target passes its event straight to the caller's callback. A blank patient name is shown
 * as "-". A preview function at the end renders the bar with sample values.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ic_inpulse

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * The caller supplies all data and event handlers, so the bar shows nothing about the acquisition
 * beyond what it is given. A null timeToNextNibpMeasurement leaves the countdown empty. A null
 * connectionStateIcon shows a spinner. A null batteryInfo hides the battery view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NibpTopBarView(
    modifier: Modifier = Modifier,
    isAutomaticMode: Boolean,
    timeToNextNibpMeasurement: Duration?,
    batteryInfo: BatteryInfoModel?,
    connectionStateMessage: String,
    connectionStateIcon: ImageVector?,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onAcquisitionSettingsRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {

    // This size is shared by most icons in the bar so they line up. The picture-in-picture icon
    // does not use it.
    val iconSize = 32.dp

    // The width starts at 0.dp, so the layout is compact until BoxWithConstraints reports a real
    // width.
    var screenWidth : Dp by remember { mutableStateOf(0.dp) }

    // The block is keyed on both inputs. It is rebuilt whenever the width or the mode changes,
    // because it reads them as plain values.
    val isCompactMode: Boolean by remember(screenWidth, isAutomaticMode) {
        derivedStateOf {
            // The automatic-mode threshold is higher because that mode also shows the countdown.
            // For example, at 600 dp automatic mode is compact (600 ≤ 840), while manual mode is
            // not (600 > 470).
            if (isAutomaticMode) screenWidth <= 840.dp
            else screenWidth <= 470.dp
        }
    }

    // BoxWithConstraints exposes the incoming maximum width. That width is what drives the compact
    // decision, rather than the physical screen size.
    BoxWithConstraints {
        // Setting state here during composition triggers a recomposition when the width changes,
        // which then updates isCompactMode.
        screenWidth = maxWidth

        // The title slot is left empty and all content goes in actions. The bar has a fixed 100 dp
        // height with 8 dp of padding at the top and bottom.
        TopAppBar(
            title = {},
            modifier = modifier
                .height(100.dp)
                .padding(vertical = 8.dp),
            actions = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // region First column
                    Image(
                        painter = painterResource(Res.drawable.ic_inpulse),
                        contentDescription = null,
                        modifier = Modifier
                            .size(48.dp)
                    )

                    // The whole countdown group animates in and out as isAutomaticMode changes. In
                    // manual mode it takes up no space.
                    AnimatedVisibility(
                        isAutomaticMode
                    ) {
                        // The hourglass, the optional label and the time sit 4 dp apart.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.HourglassTop,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )

                            // Only the label is dropped in compact mode. The hourglass and the
                            // time stay visible.
                            AnimatedVisibility(
                                visible = !isCompactMode
                            ) {
                                Text(
                                    text = "To next measurement:"
                                )
                            }

                            // The time is formatted as minutes:seconds, with seconds padded to two
                            // digits and nanoseconds ignored. For example, 4 minutes gives "4:00"
                            // and 65 seconds gives "1:05". Minutes are not wrapped into hours, so
                            // 75 minutes gives "75:00". A null duration shows an empty string.
                            Text(
                                text = timeToNextNibpMeasurement?.toComponents { minutes, seconds, _ ->
                                    "$minutes:${seconds.toString().padStart(2, '0')}"
                                } ?: "",
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                    // endregion

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 4.dp,
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // region Second column

                        PatientInfoView(
                            icon = {
                                Icon(
                                    imageVector = species.icon.vector,
                                    contentDescription = "Species",
                                    modifier = Modifier
                                        .size(iconSize)
                                )
                            },
                            name = patientName.takeIf { it.isNotBlank() } ?: "-",
                            breed = breed,
                            customSpecies = customSpeciesName,
                            species = species,
                            additionalModifier = Modifier
                                .clip(MaterialTheme.shapes.medium)
                                .clickable { onOpenPatientInfoRequest() }
                                .padding(4.dp),
                            showFirstLine = !isCompactMode
                        )

                        // A new connectionStateIcon animates in place of the old one. Changing
                        // between an icon and null switches between the icon and the spinner.
                        AnimatedContent(
                            targetState = connectionStateIcon
                        ) {
                            // A null icon means no state icon is available yet, so a spinner of
                            // the same size fills the slot.
                            if (it != null)
                                // This icon also serves as a hidden trigger: a long press calls
                                // onShowDebugValuesLongClick. The plain click does nothing. With
                                // no indication, the press shows no ripple.
                                Icon(
                                    imageVector = it,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .combinedClickable(
                                            interactionSource = null,
                                            indication = null,
                                            onLongClick = onShowDebugValuesLongClick,
                                            onClick = {}
                                        )
                                        .size(iconSize)
                                )
                            else
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .size(iconSize)
                                )
                        }

                        // The connection message is hidden in compact mode, leaving only the icon
                        // or spinner.
                        AnimatedVisibility(
                            visible = !isCompactMode
                        ) {
                            // The message is shown exactly as passed in.
                            Text(
                                text = connectionStateMessage,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }

                        // With no battery data, nothing is drawn and the following buttons shift
                        // left.
                        if (batteryInfo != null) {
                            // BatteryInfoView receives the model unchanged.
                            BatteryInfoView(batteryInfo = batteryInfo)
                        }

                        // This button only forwards the tap. Any theme change happens in the
                        // caller.
                        IconButton(
                            onClick = onToggleDarkMode
                        ) {
                            // The icon has no content description.
                            Icon(
                                imageVector = Icons.Default.BrightnessMedium,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )
                        }

                        // The picture-in-picture button is added only when NativePlatform.current
                        // reports Android. On other platforms the slot is left out entirely.
                        if (NativePlatform.current == KotlinPlatform.Android) {
                            IconButton(
                                onClick = enterPipModeRequest
                            ) {
                                // This icon has no size modifier, so it uses Icon's default size
                                // rather than iconSize.
                                Icon(
                                    imageVector = Icons.Default.PictureInPicture,
                                    contentDescription = "Enter PiP mode"
                                )
                            }
                        }

                        // Tapping this button forwards to onAcquisitionSettingsRequest.
                        IconButton(
                            onClick = onAcquisitionSettingsRequest
                        ) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )
                        }

                        // Tapping this button only calls onFinishAcquisitionRequest. Any
                        // confirmation or teardown is up to the caller.
                        IconButton(
                            onClick = onFinishAcquisitionRequest
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )
                        }
                        // endregion
                    }
                }
            },
        )
    }
}

/**
 * The preview uses automatic mode with 4 minutes left, so the countdown reads "4:00". Whether the
 * label shows depends on the preview width compared with 840 dp.
 */
@Preview
@Composable
fun NibpTopBarViewPreview() {
    // MaterialTheme supplies the typography and shapes that the bar reads.
    MaterialTheme {
        // Every callback is empty, so taps in the preview have no effect.
        NibpTopBarView(
            isAutomaticMode = true,
            timeToNextNibpMeasurement = 4.minutes,
            batteryInfo = BatteryInfoModel(
                id = null,
                percentage = 50,
                isCharging = true,
            ),
            connectionStateMessage = "Connected",
            connectionStateIcon = Icons.Filled.CheckCircle,
            species = KnownSpecies.Canine,
            customSpeciesName = "Species",
            patientName = "Patient name",
            breed = "Breed",
            onOpenPatientInfoRequest = { },
            onFinishAcquisitionRequest = {},
            onAcquisitionSettingsRequest = {},
            onToggleDarkMode = {},
            onShowDebugValuesLongClick = {},
            enterPipModeRequest = {},
        )
    }
}
