/*
 * Builds the top-right control strip of the ECG acquisition screen and keeps no state of its own:
 * every value shown and every action arrives as a parameter, and taps go straight to the caller's
 * lambdas. One read of the compact-layout state decides what appears. In compact mode the species
 * icon and connection message are hidden and the play/pause group appears; otherwise the toggle
 * group appears. The more-options flag is a MutableState owned by the caller and passed only to
 * the compact group. The AnimatedVisibilityScope receiver means callers must invoke it from inside
 * an animated content block.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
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

// Row of top-right controls; the connection message and the button groups switch with the compact layout.
@Composable
private fun AnimatedVisibilityScope.EcgTopRightButtonsContent(
    patientName: String,
    breed: String? = null,
    customSpeciesName: String? = null,
    species: KnownSpecies,
    connectionStateIcon: ImageVector? = null,
    connectionStateMessage: String,
    onShowDebugValuesLongClick: () -> Unit = {},
    batteryInfo: BatteryInfoModel? = null,
    isDarkMode: Boolean,
    isSoundOn: Boolean,
    isPlaying: Boolean,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onOpenPatientInfoRequest: () -> Unit,
    enterPipModeRequest: () -> Unit,
    onChangeFilter: () -> Unit,
    color: Color,
    iconSize: Dp,
    isCompactLayoutState: State<Boolean>,
    isMoreOptionsVisible: MutableState<Boolean>,
) = Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading the State through a delegate inside the Row content ties recomposition to
            // this scope, and this single value drives the icon flag and all three visibility
            // switches below.
            val isCompactLayout by isCompactLayoutState
            // The filter button only forwards the tap; nothing in this strip changes when the
            // filter does.
            IconButton(onClick = onChangeFilter) {
                Icon(
                    imageVector = Icons.Default.Tune,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = color,
                )
            }
            // A blank or whitespace-only name is shown as "-", so "  " renders "-" while "Rex"
            // renders as is. Clip comes before clickable so the ripple stays inside the medium
            // shape, and padding comes after it so the padded area is still tappable.
            PatientInfoView(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onOpenPatientInfoRequest() }
                    .padding(4.dp),
                icon = {
                    SpeciesIcon(
                        species = species,
                        modifier = Modifier.size(iconSize),
                    )
                },
                patientInfo = patientName.takeUnless { it.isBlank() } ?: "-",
                breed = breed,
                customSpeciesName = customSpeciesName,
                species = species,
                color = color,
                showIcon = isCompactLayout.not(),
            )
            (connectionStateIcon
                ?.let {
                    // The empty onClick makes the icon react only to a long press, which calls
                    // onShowDebugValuesLongClick.
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier
                            .combinedClickable(
                                onClick = {},
                                onLongClick = onShowDebugValuesLongClick,
                            )
                            .size(iconSize),
                        tint = color,
                    )
                } ?: run {
                    // With no connection icon, a spinner of the same size and tint fills the slot,
                    // so the row keeps its width.
                    CircularProgressIndicator(
                        modifier = Modifier.size(iconSize),
                        color = color,
                    )
                })
            // Inside the Row content this resolves to RowScope's AnimatedVisibility, which by
            // default fades and expands or shrinks horizontally, so neighbours slide rather than
            // jump.
            AnimatedVisibility(visible = isCompactLayout.not()) {
                Text(
                    text = connectionStateMessage,
                    color = color,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // With null batteryInfo nothing is emitted here and the following items close the gap.
            batteryInfo?.let { batteryInfo ->
                BatteryInfoView(
                    batteryInfo = batteryInfo,
                    color = color,
                )
            }
            // This condition is the exact complement of the one below, so only one button group
            // stays visible once the animation settles. For a moment both may show while one
            // enters and the other exits.
            AnimatedVisibility(visible = isCompactLayout) {
                EcgTopRightButtonsPlayPauseContent(
                    onPlayPauseRequest = onPlayPauseRequest,
                    isMoreOptionsVisible = isMoreOptionsVisible,
                    iconSize = iconSize,
                    isPlaying = isPlaying,
                    color = color,
                    onToggleDarkMode = onToggleDarkMode,
                    onToggleSound = onToggleSound,
                    enterPipModeRequest = enterPipModeRequest,
                    isDarkMode = isDarkMode,
                    isSoundOn = isSoundOn,
                )
            }
            // The wide group gets no dark-mode value and no more-options flag, unlike the compact
            // group above.
            AnimatedVisibility(visible = isCompactLayout.not()) {
                EcgTopRightButtonsToggleContent(
                    onToggleDarkMode = onToggleDarkMode,
                    enterPipModeRequest = enterPipModeRequest,
                    onToggleSound = onToggleSound,
                    onPlayPauseRequest = onPlayPauseRequest,
                    iconSize = iconSize,
                    color = color,
                    isSoundOn = isSoundOn,
                    isPlaying = isPlaying,
                )
            }
        }
