package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.correction
import zalnenex.app.generated.resources.correction_electrode_inversion
import zalnenex.app.generated.resources.detection_text
import zalnenex.app.generated.resources.electrode_correction
import zalnenex.app.generated.resources.exit
import zalnenex.app.generated.resources.filters
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.logout
import zalnenex.app.generated.resources.sampling_rate
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.species_params_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.shared.utils.toString

// It lays out the card's row of module buttons, the filter, detection, correction,
// sampling rate, time and patient info, and the save and exit actions, with the
// animated options. The helpers it calls are declared in the other parts:
//   private fun electrodeInversionContent(hasElectrodeInversionCorrection: Boolean, scope: BoxScope)
//   private fun samplingFrequencyTooltipContent(samplingFrequencyIcon: ImageVector, defaultColor: Long, compactMode: State<Boolean>)
//   private fun timeInfoView(timeViewState: EcgTimeViewState, timeText: String, timeCompactMode: State<Boolean>, defaultColor: Long)
//   private fun moreOptionsContent(isMoreOptionsVisible: MutableState<Boolean>, defaultColor: Long, onToggleDarkThemeRequest: () -> Unit, onGeneratePdfRequest: () -> Unit, isDarkMode: Boolean, generatingPdf: Boolean, scope: AnimatedVisibilityScope)
//   private fun compactActionsContent(onToggleDarkThemeRequest: () -> Unit, generatingPdf: Boolean, onGeneratePdfRequest: () -> Unit, itemsModifier: State<Modifier>, compactMode: State<Boolean>, scope: AnimatedVisibilityScope)
//   private fun patientInfoView(compactMode: State<Boolean>, examInfosViewState: EcgRecordInfosViewState, onOpenRecordInfoRequest: () -> Unit, itemsModifier: State<Modifier>, defaultColor: Long)
@Composable
private fun ColumnScope.analysisTopBarCard(
    onOpenConfigureFilterRequest: () -> Unit,
    onOpenSpeciesParamsRequest: () -> Unit,
    onOpenElectrodeInversionCorrectionRequest: () -> Unit,
    samplingFrequencyIcon: ImageVector?,
    onSaveRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    selectedModule: EcgAnalysisModules,
    onModuleChanged: (EcgAnalysisModules) -> Unit,
    itemsModifier: State<Modifier>,
    compactMode: State<Boolean>,
    hasElectrodeInversionCorrection: Boolean,
    timeViewState: EcgTimeViewState,
    timeText: String,
    timeCompactMode: State<Boolean>,
    defaultColor: Long,
    examInfosViewState: EcgRecordInfosViewState,
    onOpenRecordInfoRequest: () -> Unit,
    samplingFrequency: Float,
    isMoreOptionsVisible: MutableState<Boolean>,
    onToggleDarkThemeRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    isDarkMode: Boolean,
    generatingPdf: Boolean
) {
    // One row holds every control; the two weighted spacers split the free width equally, so the
    // module buttons sit at the start, the info group in the middle and the actions at the end.
    Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        for (module in EcgAnalysisModules.entries) {
            // The click lambda is remembered per callback and module ordinal, so each button keeps
            // the same lambda across recompositions and is not recomposed only because a fresh
            // lambda was built.
            AnalysisBarButton(itemsModifier.value, title = module.getTitle(), tooltipText = module.getTitle(), selected = selectedModule == module, onClick = remember(onModuleChanged, module.ordinal) { { onModuleChanged(module) } }, icon = module.getIconLambda(), textVisible = !compactMode.value)
        }
        // Weight works here because the function runs in a Row scope; it pushes the tool buttons
        // away from the module buttons.
        Spacer(modifier = Modifier.weight(1f))
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.filters), contentDescription = stringResource(Res.string.filters_text), modifier = it, tint = it.color)}, title = stringResource(Res.string.filters_text), tooltipText = stringResource(Res.string.filters_text), selected = false, onClick = onOpenConfigureFilterRequest, textVisible = !compactMode.value)
        // The detection button exists only in experimental mode; its tooltip shows the species
        // parameters text, not the detection title.
        if(LocalAppFlags.current.experimentalMode) {
            AnalysisBarButton(itemsModifier.value, icon = ecgDetectionIcon, title = stringResource(Res.string.detection_text), tooltipText = stringResource(Res.string.species_params_text), selected = false, onClick = onOpenSpeciesParamsRequest, textVisible = !compactMode.value)
        }
        // The overlay draws the electrode inversion state on top of the button, driven by
        // hasElectrodeInversionCorrection.
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.electrode_correction), contentDescription = stringResource(Res.string.correction), modifier = it, tint = it.color)}, title = stringResource(Res.string.correction), tooltipText = stringResource(Res.string.correction_electrode_inversion), selected = false, tooltipOverlay = {electrodeInversionContent(hasElectrodeInversionCorrection, this)}, onClick = onOpenElectrodeInversionCorrectionRequest, textVisible = !compactMode.value)
        Spacer(modifier = Modifier.width(4.dp))
        timeInfoView(timeViewState = timeViewState, timeText = timeText, timeCompactMode = timeCompactMode, defaultColor = defaultColor)
        Spacer(modifier = Modifier.width(4.dp))
        patientInfoView(compactMode = compactMode, examInfosViewState = examInfosViewState, onOpenRecordInfoRequest = onOpenRecordInfoRequest, itemsModifier = itemsModifier, defaultColor = defaultColor)
        // With no icon the sampling rate is not shown at all, even though samplingFrequency is
        // always passed.
        samplingFrequencyIcon?.also { icon ->
            InpTooltipView(text = "${stringResource(Res.string.sampling_rate)}: ${samplingFrequency.toString(0)}Hz") {
                samplingFrequencyTooltipContent(icon, defaultColor, compactMode)
            }
        }
        // Second weighted spacer; removing it lets the actions drift next to the info group.
        Spacer(modifier = Modifier.weight(1f))
        // Exactly one of the two action groups is visible at a time, chosen by timeCompactMode; in
        // compact mode the extra actions move into the more options menu, otherwise they are shown
        // inline.
        AnimatedVisibility(timeCompactMode.value) {
            moreOptionsContent(isMoreOptionsVisible = isMoreOptionsVisible, defaultColor = defaultColor, onToggleDarkThemeRequest = onToggleDarkThemeRequest, onGeneratePdfRequest = onGeneratePdfRequest, isDarkMode = isDarkMode, generatingPdf = generatingPdf, scope = this)
        }
        // Passing this AnimatedVisibility scope lets the helper animate its own children with the
        // same enter and exit transition.
        AnimatedVisibility(!timeCompactMode.value) {
            compactActionsContent(onToggleDarkThemeRequest = onToggleDarkThemeRequest, generatingPdf = generatingPdf, onGeneratePdfRequest = onGeneratePdfRequest, itemsModifier = itemsModifier, compactMode = compactMode, scope = this)
        }
        // Save and exit stay outside both animated groups, so they remain visible in every mode.
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.save), contentDescription = stringResource(Res.string.save_text), modifier = it, tint = it.color)}, title = stringResource(Res.string.save_text), tooltipText = stringResource(Res.string.save_text), selected = false, onClick = onSaveRequest, textVisible = !compactMode.value)
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.logout), contentDescription = stringResource(Res.string.exit), modifier = it, tint = it.color)}, title = stringResource(Res.string.exit), tooltipText = stringResource(Res.string.exit), selected = false, onClick = onFinishRequest, textVisible = !compactMode.value)
    }
}
