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
    // Starts at 0.dp, so the first composition counts as compact until TopRightButtonsContent
    // writes the real width into this state.
    val rightSideTopBarComponentWidth = remember { mutableStateOf(0.dp) }

    // Keyed on the width value and the threshold, so the derived state is rebuilt whenever either
    // changes; e.g. 0.dp < 120.dp is compact, 200.dp < 120.dp is not.
    val isCompactLayout = remember(rightSideTopBarComponentWidth.value, compactIconLayoutWidth) {
        derivedStateOf { rightSideTopBarComponentWidth.value < compactIconLayoutWidth }
    }

    // rememberSaveable keeps the open/closed state of the more-options menu across configuration
    // changes such as rotation, unlike the plain remembered width.
    val isMoreOptionsVisible = rememberSaveable { mutableStateOf(false) }

    // weight(1f) makes this box take the space the row has left, and CenterEnd keeps the buttons
    // pinned to the right edge.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().weight(1f),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Receives the mutable width state itself rather than its value, so the content can report
        // its measured width back here.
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
