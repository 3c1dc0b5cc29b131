/*
 * Builds the top bar of a non-invasive blood pressure acquisition screen as one horizontal row: a
 * logo, a countdown shown only in automatic mode, and a right-aligned group of patient,
 * connection, battery and action controls. A private data class holds every value and callback the
 * bar needs, and its composable invoke operator lays them out. The compactMode state is read
 * during composition, so a change to it recomposes the bar and hides or shows the detail parts.
 * Clicks go straight to the stored lambdas; the bar keeps no state of its own.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ic_inpulse
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import kotlin.time.Duration

/**
 * Each field is fixed for one instance, so a changed value needs a new instance. The exception is
 * compactMode, which is passed as State so it can change without rebuilding the object.
 */
private data class NibpTopBarRowContent(
    private val isAutomaticMode: Boolean,
    private val iconSize: Float,
    private val timeToNextNibpMeasurement: Duration,
    private val compactMode: State<Boolean>,
    private val patientName: String,
    private val onOpenPatientInfoRequest: () -> Unit,
    private val breed: String,
    private val customSpeciesName: String,
    private val species: KnownSpecies,
    private val connectionStateIcon: ImageVector,
    private val batteryInfo: BatteryInfoModel?,
    private val onToggleDarkMode: () -> Unit,
    private val enterPipModeRequest: () -> Unit,
    private val onFinishAcquisitionRequest: () -> Unit,
    private val onShowDebugValuesLongClick: () -> Unit,
    private val connectionStateMessage: String,
) {

    /**
     * Declared as an operator extension on RowScope, so it can only be called from inside a
     * RowScope, as instance(). It always creates its own full-width Row.
     */
    @Composable
    operator fun RowScope.invoke() {
        // SpaceBetween pushes the first child (the logo) to the left edge and the last child (the
        // control group) to the right edge. When the timer is visible it sits in the gap between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Image(
                modifier = Modifier.size(48.dp),
                painter = painterResource(Res.drawable.ic_inpulse),
                contentDescription = null,
            )

            // In manual mode the timer collapses with an exit animation, leaving only the logo and
            // the control group.
            AnimatedVisibility(
                visible = isAutomaticMode,
            ) {
                AnimatedTimerContent(
                    iconSize = iconSize,
                    timeToNextNibpMeasurement = timeToNextNibpMeasurement,
                    compactMode = compactMode,
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {

                // The padding comes after clickable, so the whole padded, clipped area responds to
                // taps. A blank name such as " " fails isNotBlank and is shown as "-". Details are
                // hidden in compact mode.
                PatientInfoView(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .clickable { onOpenPatientInfoRequest() }
                        .padding(4.dp),
                    text = patientName.takeIf(String::isNotBlank) ?: "-",
                    breed = breed,
                    customSpeciesName = customSpeciesName,
                    species = species,
                    showDetails = !compactMode.value,
                    content = {
                        PatientInfoContent(
                            species = species,
                            iconSize = iconSize,
                        )
                    },
                )

                // The transition is keyed on connectionStateIcon, so it runs only when a different
                // icon value is supplied.
                AnimatedContent(
                    targetState = connectionStateIcon,
                ) {
                    ConnectionStateContent(onShowDebugValuesLongClick, iconSize)
                }

                // The connection text is the only connection element removed in compact mode.
                AnimatedVisibility(
                    visible = !compactMode.value,
                ) {
                    ConnectionMessageContent(connectionStateMessage)
                }

                // When batteryInfo is null, no battery view is composed and no space is reserved
                // for it.
                batteryInfo?.let {
                    BatteryInfoView(batteryInfo = it)
                }

                IconButton(
                    onClick = onToggleDarkMode,
                ) {
                    ToggleIconContent(iconSize)
                }

                // The picture-in-picture button is composed only on Android; other platforms show
                // no button for it.
                if (NativePlatform.current == KotlinPlatform.Android) {
                    IconButton(
                        onClick = enterPipModeRequest,
                    ) {
                        Icon(
                            imageVector = Icons.Default.PictureInPictureAlt,
                            contentDescription = null,
                        )
                    }
                }

                // Last child of the group, so the finish button always sits at the far right edge.
                IconButton(
                    onClick = onFinishAcquisitionRequest,
                ) {
                    FinishIconContent(iconSize)
                }
            }
        }
    }

}
