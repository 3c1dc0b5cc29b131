/*
 * Builds the right-hand controls of the ECG acquisition top bar in Compose. EcgTopRightButtons
 * holds three pieces of state: a width, a compact flag derived from that width, and a saveable
 * more-options flag. It passes them, with all patient, connection, battery and playback inputs, to
 * TopRightButtonsContent inside a weighted box aligned to the end. ecgTopRightButtonsContent reads
 * the compact flag to swap between two control sets. When compact, it hides the connection message
 * and shows a play/pause plus more-options block; otherwise it shows the message and the
 * moreOptionsContent block instead. The smaller helpers build single rows and icons, and the
 * more-options flag is a shared MutableState that the more button sets to true.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView

// Lays out the right-hand group of top bar buttons, switching to a compact layout
// depending on the width measured for the bar.
@Composable
fun RowScope.EcgTopRightButtons(
    isIconsVisible: Boolean,
    connectionStateIcon: ImageVector?,
    iconSize: Dp,
    buttonsColor: Color,
    compactIconLayoutWidth: Dp,
    connectionStateMessage: String,
    batteryInfo: BatteryInfoModel?,
    isSoundOn: Boolean,
    isDarkMode: Boolean,
    isPlaying: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    onChangeFilter: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {
    // Width starts at 0.dp, so until something stores a real measurement here, any positive
    // compactIconLayoutWidth makes the layout compact (0.dp < 320.dp). It is passed down as a
    // MutableState, so a write from the callee recomposes whatever reads isCompactLayout.
    val rightSideTopBarComponentWidth = remember { mutableStateOf(0.dp) }

    // Keyed on the current width value and the threshold, so the derivedStateOf is rebuilt
    // whenever either changes. The comparison is strict: 319.dp against 320.dp is compact, while
    // 320.dp is not.
    val isCompactLayout = remember(rightSideTopBarComponentWidth.value, compactIconLayoutWidth) {
        derivedStateOf { rightSideTopBarComponentWidth.value < compactIconLayoutWidth }
    }

    // rememberSaveable keeps this flag across configuration changes such as rotation, so a true
    // value survives them.
    val isMoreOptionsVisible = rememberSaveable { mutableStateOf(false) }

    // weight(1f) gives the box the row space left after its siblings, and CenterEnd pushes the
    // content against the right edge.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().weight(1f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Arguments are positional, so their order must match the callee's parameter list exactly.
        // Swapping two of the same type, such as isDarkMode and isSoundOn or two of the lambdas,
        // would still compile and silently misroute. The first argument passes this function's
        // RowScope along.
        TopRightButtonsContent(
            this@EcgTopRightButtons,
            isIconsVisible,
            rightSideTopBarComponentWidth,
            onChangeFilter,
            patientName,
            onOpenPatientInfoRequest,
            breed,
            customSpeciesName,
            species,
            buttonsColor,
            connectionStateIcon,
            onShowDebugValuesLongClick,
            iconSize,
            batteryInfo,
            isCompactLayout,
            connectionStateMessage,
            onPlayPauseRequest,
            isMoreOptionsVisible,
            isPlaying,
            onToggleDarkMode,
            onToggleSound,
            enterPipModeRequest,
            isDarkMode,
            isSoundOn,
        )
    }
}

/**
 * Decorative icon: a null content description means accessibility services skip it, and it is
 * sized and tinted like the other bar icons.
 */
@Composable
private fun TuneIcon(iconSize: Dp, buttonsColor: Color) {
    Icon(modifier = Modifier.size(iconSize), imageVector = Icons.Default.Tune, contentDescription = null, tint = buttonsColor)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called from inside an
 * AnimatedVisibility content block; the text has no line limit.
 */
@Composable
private fun AnimatedVisibilityScope.ConnectionStateText(connectionStateMessage: String, buttonsColor: Color) {
    Text(
        connectionStateMessage,
        color = buttonsColor,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Compact-mode row: a play/pause button and a button that opens the more-options menu through the
 * shared flag.
 */
@Composable
private fun AnimatedVisibilityScope.PlayPauseAndMoreRow(
    onPlayPauseRequest: () -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    iconSize: Dp,
    isPlaying: Boolean,
    buttonsColor: Color,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    isSoundOn: Boolean
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton(onClick = onPlayPauseRequest) {
            PlayPauseIcon(iconSize, isPlaying, buttonsColor)
        }
        // Keyed on the state object, so the same lambda instance is kept while the same
        // MutableState is passed in. The click only sets the flag to true; nothing in this
        // function resets it to false.
        IconButton(onClick = remember(isMoreOptionsVisible) {
            {
                isMoreOptionsVisible.value = true
            }
        }) {
            // The menu is the button's content and gets the same flag, so it sees the value the
            // click just set, along with the dark mode, sound and PiP callbacks.
            MoreOptionsMenu(
                iconSize,
                buttonsColor,
                isMoreOptionsVisible,
                onToggleDarkMode,
                onToggleSound,
                enterPipModeRequest,
                isDarkMode,
                isSoundOn
            )
        }
    }
}

/**
 * Left-to-right row of dark mode, optional PiP, sound and play/pause buttons.
 */
@Composable
private fun AnimatedVisibilityScope.ExtraButtonsRow(
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
    isSoundOn: Boolean,
    isPlaying: Boolean
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton(onClick = onToggleDarkMode) {
            DarkModeIcon(iconSize, buttonsColor)
        }
        // Picture-in-picture is only offered on Android
        when (NativePlatform.current) {
            KotlinPlatform.Android -> IconButton(onClick = enterPipModeRequest) {
                PipIcon(iconSize, buttonsColor)
            }
            else -> Unit
        }

        IconButton(onClick = onToggleSound) {
            SoundIcon(iconSize, isSoundOn, buttonsColor)
        }
        IconButton(onClick = onPlayPauseRequest) {
            PlayPauseToggleIcon(iconSize, isPlaying, buttonsColor)
        }
    }
}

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
    // An 8.dp gap sits between every child, and vertical centering lines up the iconSize icons
    // with the text blocks.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onChangeFilter,
        ) {
            filterIconContent(iconSize, buttonsColor)
        }
        // A blank name such as "" or "   " becomes "-", so the label is never empty; non-blank
        // names pass through untrimmed.
        val name = if (patientName.isBlank()) "-" else patientName
    // Remembered per callback, so the clickable modifier keeps a stable lambda for as long as
    // onOpenPatientInfoRequest stays the same instance.
    val clickHandler = remember(onOpenPatientInfoRequest) {
        { onOpenPatientInfoRequest() }
    }
    // Modifier order matters: clip comes before clickable, so the ripple stays inside the medium
    // shape. Padding comes after, so the 4.dp inset still counts as clickable. The species icon
    // slot is the second, positional argument.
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
        isCompactLayout = isCompactLayout.value,
    )
        // When no icon is supplied, a spinner of the same size takes its place, so the row keeps a
        // steady width.
        if (connectionStateIcon != null) {
            // A plain click does nothing; a long click shows the debug values
            val actionHandler = remember { {} }
            // A null interaction source and a null indication give no ripple or press feedback, so
            // the long press gives no visual response.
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
    // The message hides in the compact layout. A null message renders nothing even while visible,
    // and one line with an ellipsis keeps long text from growing the bar.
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
        // The battery view appears only for non-null info, and no placeholder keeps its space.
        if (batteryInfo != null)
            BatteryInfoView(
                batteryInfo = batteryInfo,
                componentsTint = buttonsColor,
            )
    // This block and the two around it use opposite conditions, so crossing the threshold animates
    // one set in while the other animates out. this@AnimatedVisibility passes the inner scope
    // explicitly, not this function's own receiver.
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
    // Shown only in the wide layout. It gets the same callbacks and state as the compact block
    // except the more-options flag.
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
