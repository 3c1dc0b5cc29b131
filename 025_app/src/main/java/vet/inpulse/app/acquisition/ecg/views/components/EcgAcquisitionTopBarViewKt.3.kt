package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Controls on the right side of the ECG acquisition top bar: filter button, patient info,
 * connection state, battery level and the playback options.
 */
@Composable
private fun AnimatedVisibilityScope.ecgTopRightButtonsContent(
    onChangeFilter: () -> Unit,
    patientName: String,
    patientBreed: String?,
    patientCustomSpecies: String?,
    patientSpecies: KnownSpecies?,
    onOpenPatientInfoRequest: () -> Unit,
    connectionStateIcon: ImageVector?,
    connectionStateMessage: String?,
    batteryInfo: BatteryInfoModel?,
    onShowDebugValuesLongClick: () -> Unit,
    isPlaying: Boolean,
    onPlayPauseRequest: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    isSoundOn: Boolean,
    onToggleSound: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
    isCompactLayout: State<Boolean>,
    isMoreOptionsVisible: MutableState<Boolean>,
) {
    // A fixed 8 dp gap separates every child, including the animated blocks while they are
    // visible.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onChangeFilter,
        ) {
            filterIconContent(iconSize, buttonsColor)
        }
        // A blank name, including an empty or whitespace-only one, is shown as a single dash so
        // the patient area never renders empty.
        val name = if (patientName.isBlank()) "-" else patientName
    // The handler is keyed on the callback, so the same lambda instance is reused across
    // recompositions until onOpenPatientInfoRequest changes.
    val clickHandler = remember(onOpenPatientInfoRequest) {
        { onOpenPatientInfoRequest() }
    }
    PatientInfoView(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = clickHandler)
            .padding(4.dp),
        { SpeciesIcon(species = patientSpecies, modifier = Modifier.size(iconSize)) },
        patientName = name,
        patientBreedName = patientBreed,
        patientCustomSpeciesName = patientCustomSpecies,
        patientSpecies = patientSpecies,
        componentsTint = buttonsColor,
        isCompactLayout = !isCompactLayout.value,
    )
        // A null icon means the connection state is not settled yet, so a progress spinner of the
        // same size and color takes its place.
        if (connectionStateIcon != null) {
            // A plain click does nothing; a long click shows the debug values
            val actionHandler = remember { {} }
            // Passing null for both the interaction source and the indication means pressing the
            // icon draws no ripple or press feedback.
            Icon(
                imageVector = connectionStateIcon,
                modifier = Modifier
                    .combinedClickable(
                        interactionSource = null,
                        indication = null,
                        onClick = actionHandler,
                        onLongClick = onShowDebugValuesLongClick,
                    )
                    .size(iconSize),
                tint = buttonsColor,
                contentDescription = null,
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(iconSize),
                color = buttonsColor
            )
        }
    // The status text is hidden in the compact layout. When connectionStateMessage is null,
    // nothing is drawn even outside the compact layout. Long messages are cut to one line with an
    // ellipsis.
    AnimatedVisibility(visible = !isCompactLayout.value) {
        connectionStateMessage?.let {
                    Text(
                        text = it,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = buttonsColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
        }
        // The battery view is simply left out while battery info is unknown, with no placeholder
        // in its place.
        if (batteryInfo != null)
            BatteryInfoView(
                batteryInfo = batteryInfo,
                componentsTint = buttonsColor,
            )
    // Exactly one of this block and the one below is visible at a time, since they use opposite
    // values of isCompactLayout. This one shows only in the compact layout. Both blocks receive
    // the same play, sound, dark-mode and picture-in-picture callbacks, so those actions stay
    // reachable in either layout.
    AnimatedVisibility(visible = isCompactLayout.value) {
        playPauseOptionsContent(
                    onPlayPauseRequest = onPlayPauseRequest,
                    isMoreOptionsVisible = isMoreOptionsVisible,
                    iconSize = iconSize,
                    isPlaying = isPlaying,
                    buttonsColor = buttonsColor,
                    onToggleDarkMode = onToggleDarkMode,
                    onToggleSound = onToggleSound,
                    enterPipModeRequest = enterPipModeRequest,
                    isDarkMode = isDarkMode,
                    isSoundOn = isSoundOn,
                    animatedVisibilityScope = this@AnimatedVisibility
                )
        }
    // This block shows only outside the compact layout. Flipping isCompactLayout animates this
    // block out and the previous one in, so both can appear briefly during the transition.
    AnimatedVisibility(visible = !isCompactLayout.value) {
        moreOptionsContent(
                    onToggleDarkMode = onToggleDarkMode,
                    enterPipModeRequest = enterPipModeRequest,
                    onToggleSound = onToggleSound,
                    onPlayPauseRequest = onPlayPauseRequest,
                    iconSize = iconSize,
                    buttonsColor = buttonsColor,
                    isSoundOn = isSoundOn,
                    isPlaying = isPlaying,
                    animatedVisibilityScope = this@AnimatedVisibility
                )
        }
    }
}
