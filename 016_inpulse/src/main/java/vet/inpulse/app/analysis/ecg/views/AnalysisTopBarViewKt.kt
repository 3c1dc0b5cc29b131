package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined._1k
import androidx.compose.material.icons.outlined._2k
import androidx.compose.material.icons.outlined._4k
import androidx.compose.material.icons.outlined._8k
import androidx.compose.material.icons.outlined._8kPlus
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.theme.LocalIsDarkTheme

// Top bar of the ECG analysis screen. Its layout switches to compact forms
// depending on the measured width of the bar.
@Composable
fun AnalysisTopBarView(
    modifier: Modifier? = Modifier,
    timeViewState: EcgTimeViewState,
    selectedModule: EcgAnalysisModules,
    examInfosViewState: EcgRecordInfosViewState,
    generatingPdf: Boolean,
    hasElectrodeInversionCorrection: Boolean,
    samplingFrequency: Float,
    onOpenRecordInfoRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    onModuleChanged: (EcgAnalysisModules) -> Unit,
    onSaveRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    onOpenElectrodeInversionCorrectionRequest: () -> Unit,
    onOpenConfigureFilterRequest: () -> Unit,
    onOpenSpeciesParamsRequest: () -> Unit,
    onToggleDarkThemeRequest: () -> Unit
) {
    val defaultColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Saveable so the more-options menu keeps its open state across configuration changes.
    val isMoreOptionsVisible = rememberSaveable { mutableStateOf(false) }
    val isDarkMode = LocalIsDarkTheme.current

    // Shows "[initial - final]" only when both showing times are present. Otherwise the text stays
    // empty.
    val timeText = buildString {
        if (timeViewState.initialShowingTime != null && timeViewState.finalShowingTime != null) {
            append("[")
            append(timeViewState.initialShowingTime)
            append(" - ")
            append(timeViewState.finalShowingTime)
            append("]")
        } else {
            clear()
        }
    }

    // Starts at 0.dp, so the first composition uses both compact modes until the real width is
    // measured.
    val topBarWidth = remember { mutableStateOf(0.dp) }
    // Keyed on the width so that a new width gives a new derived state. Below 1220.dp the side
    // items shrink to 40.dp icons.
    val compactMode = remember(topBarWidth.value) {
        derivedStateOf { topBarWidth.value < 1220.dp }
    }
    // A second, narrower threshold at 640.dp, used by the center items to shorten the time display
    // further.
    val timeCompactMode = remember(topBarWidth.value) {
        derivedStateOf { topBarWidth.value < 640.dp }
    }
    // Rebuilt only when compact mode flips. Compact items are fixed 40.dp squares, wide items are
    // 85.dp wide and take the full bar height.
    val itemsModifier = remember(compactMode.value) {
        derivedStateOf {
            if (compactMode.value) {
                Modifier.size(40.dp)
            } else {
                Modifier
                    .fillMaxHeight()
                    .width(width = 85.dp)
            }
        }
    }
    // Each threshold is about 95% of the rate its icon names, so a rate just under a nominal value
    // still shows that icon. For example, 7650 Hz shows the 8k icon and 7500 Hz shows the 4k one.
    // Below 950 Hz no icon is shown.
    val samplingFrequencyIcon: ImageVector? = when {
        samplingFrequency >= 15200f -> Icons.Outlined._8kPlus
        samplingFrequency >= 7600f -> Icons.Outlined._8k
        samplingFrequency >= 3800f -> Icons.Outlined._4k
        samplingFrequency >= 1900f -> Icons.Outlined._2k
        samplingFrequency >= 950f -> Icons.Outlined._1k
        else -> null
    }

    // A null modifier falls back to the empty Modifier.
    BoxWithConstraints(modifier = modifier ?: Modifier) {
        // Written during composition from the measured max width. Changing it rekeys the
        // remembered compact flags below, so the bar recomposes in the layout that fits the new
        // width.
        topBarWidth.value = this.maxWidth

        // SpaceBetween pins the left and right groups to the edges and leaves the center group
        // between them.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            AnalysisTopBarViewLeftItems(
                itemsModifier = itemsModifier,
                compactMode = compactMode,
                hasElectrodeInversionCorrection = hasElectrodeInversionCorrection,
                selectedModule = selectedModule,
                onOpenElectrodeInversionCorrectionRequest = onOpenElectrodeInversionCorrectionRequest,
                onModuleChanged = onModuleChanged,
                onOpenSpeciesParamsRequest = onOpenSpeciesParamsRequest,
                onOpenConfigureFilterRequest = onOpenConfigureFilterRequest
            )

            AnalysisTopBarViewCenterItems(
                itemsModifier = itemsModifier,
                compactMode = compactMode,
                timeCompactMode = timeCompactMode,
                timeViewState = timeViewState,
                timeText = timeText,
                samplingFrequency = samplingFrequency,
                examInfosViewState = examInfosViewState,
                defaultColor = defaultColor,
                onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                samplingFrequencyIcon = samplingFrequencyIcon
            )

            AnalysisTopBarViewRightItems(
                itemsModifier = itemsModifier,
                compactMode = compactMode,
                isDarkMode = isDarkMode,
                generatingPdf = generatingPdf,
                isMoreOptionsVisible = isMoreOptionsVisible,
                onSaveRequest = onSaveRequest,
                onFinishRequest = onFinishRequest,
                onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                onGeneratePdfRequest = onGeneratePdfRequest
            )
        }
    }
}
