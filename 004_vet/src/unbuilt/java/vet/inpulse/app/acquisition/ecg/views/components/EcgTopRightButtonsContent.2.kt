/*
 * Draws the ECG screen's top-right toolbar as one row holding a filter button, the patient
 * summary, the connection status, the battery level and the playback and display options. The
 * class is itself a composable lambda with an AnimatedVisibilityScope receiver, so an instance can
 * be passed wherever such content is expected. All inputs come through the constructor, and invoke
 * only reads them. isCompactLayout decides the layout: when true, the status message and the
 * inline options are hidden and a menu takes their place.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Holds every value and callback the toolbar uses. Of these, only the two State fields can change
 * after construction.
 */
private class EcgTopRightButtonsContent(
    private val onChangeFilter: () -> Unit,
    private val patientName: String,
    private val onOpenPatientInfoRequest: () -> Unit,
    private val breed: String?,
    private val customSpeciesName: String?,
    private val species: KnownSpecies,
    private val buttonsColor: Color,
    private val connectionStateIcon: ImageVector?,
    private val onShowDebugValuesLongClick: () -> Unit,
    private val iconSize: Dp,
    private val batteryInfo: BatteryInfoModel?,
    private val isCompactLayout: State<Boolean>,
    private val connectionStateMessage: String,
    private val onPlayPauseRequest: () -> Unit,
    private val isMoreOptionsVisible: MutableState<Boolean>,
    private val isPlaying: Boolean,
    private val onToggleDarkMode: () -> Unit,
    private val onToggleSound: () -> Unit,
    private val enterPipModeRequest: () -> Unit,
    private val isDarkMode: Boolean,
    private val isSoundOn: Boolean
) : @androidx.compose.runtime.Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Children sit 8 dp apart and are centred vertically, so icons of iconSize line up with
        // text of other heights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onChangeFilter) {
                FilterIcon(iconSize, buttonsColor)
            }
            // A blank name such as "" or "  " is shown as "-". Clipping before clickable keeps
            // press feedback inside the rounded shape, and the padding placed after clickable
            // falls inside the touch area.
            PatientInfoView(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .clickable(onClick = onOpenPatientInfoRequest)
                    .padding(4.dp),
                drawableIcon = {
                    PatientInfoIcon(species = species, iconSize = iconSize)
                },
                patientName = patientName.ifBlank { "-" },
                breedName = breed,
                speciesName = customSpeciesName,
                species = species,
                color = buttonsColor,
                isExpanded = !isCompactLayout.value,
            )
            // The icon responds only to a long press, which opens the debug values. Its tap
            // handler is empty and indication is null, so a tap shows no ripple.
            connectionStateIcon?.let { icon ->
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .combinedClickable(
                            interactionSource = null,
                            indication = null,
                            onClick = {},
                            onLongClick = onShowDebugValuesLongClick
                        )
                        .size(iconSize),
                    tint = buttonsColor
                )
            } ?: run {
                // Until a connection icon exists, a spinner of the same size and colour holds its
                // place.
                CircularProgressIndicator(modifier = Modifier.size(iconSize), color = buttonsColor)
            }
            // Reading isCompactLayout.value here makes a change in compactness recompose this
            // content and animate these sections in or out.
            AnimatedVisibility(visible = !isCompactLayout.value) {
                ConnectionStateMessage(
                    message = connectionStateMessage,
                    textColor = buttonsColor
                )
            }
            // With no battery info, the indicator is left out at once rather than animated away.
            batteryInfo?.let { info ->
                BatteryInfoView(batteryInfo = info, color = buttonsColor)
            }

            // Once animations settle, exactly one options form shows: this menu in compact mode,
            // which gets the caller's visibility state, or the inline details below.
            AnimatedVisibility(visible = isCompactLayout.value) {
                MoreOptionsMenu(
                    isMoreOptionsVisible = isMoreOptionsVisible,
                    iconSize = iconSize,
                    isPlaying = isPlaying,
                    color = buttonsColor,
                    onToggleDarkMode = onToggleDarkMode,
                    isDarkMode = isDarkMode,
                    enterPipModeRequest = enterPipModeRequest,
                    onPlayPauseRequest = onPlayPauseRequest,
                    onToggleSound = onToggleSound,
                    isSoundOn = isSoundOn
                )
            }

            // These inline details share the menu's callbacks and flags, so either layout triggers
            // the same actions.
            AnimatedVisibility(visible = !isCompactLayout.value) {
                MoreOptionsMenuDetails(
                    onToggleDarkMode = onToggleDarkMode,
                    enterPipModeRequest = enterPipModeRequest,
                    onToggleSound = onToggleSound,
                    onPlayPauseRequest = onPlayPauseRequest,
                    iconSize = iconSize,
                    buttonsColor = buttonsColor,
                    isSoundOn = isSoundOn,
                    isPlaying = isPlaying
                )
            }
        }
    }
}
