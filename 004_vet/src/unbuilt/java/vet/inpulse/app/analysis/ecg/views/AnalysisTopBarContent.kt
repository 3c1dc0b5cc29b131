/*
 * Builds the top bar of the ECG analysis screen as a single composable row: a button for each
 * analysis module, then filter and electrode-correction actions, time, patient and sampling-rate
 * details, a time-mode section, and save and exit buttons. The class only holds the callbacks and
 * values handed in by its caller, and its invoke operator draws them. The `State` parameters are
 * read through `.value` during composition, so layout width and compact-mode changes update the
 * bar without a new instance. The plain values, such as the selected module, dark mode and PDF
 * progress, are fixed for each instance.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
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
import zalnenex.app.generated.resources.exit
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.sampling_rate
import zalnenex.app.generated.resources.save_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.title
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.shared.utils.toString

/**
 * Each click callback is passed straight to its button, so the caller decides what every action
 * does. The plain `Boolean`, `Float` and enum fields are not observable, so the caller must create
 * a new instance to show a new selection, correction flag or PDF state.
 */
class AnalysisTopBarContent(
    private val onOpenConfigureFilterRequest: () -> Unit,
    private val onOpenElectrodeInversionCorrectionRequest: () -> Unit,
    private val samplingFrequencyIcon: ImageVector?,
    private val onSaveRequest: () -> Unit,
    private val onFinishRequest: () -> Unit,
    private val selectedModule: EcgAnalysisModules,
    private val onModuleChanged: (EcgAnalysisModules) -> Unit,
    private val itemsModifier: State<Modifier>,
    private val compactMode: State<Boolean>,
    private val hasElectrodeInversionCorrection: Boolean,
    private val timeViewState: EcgTimeViewState,
    private val timeText: String,
    private val timeCompactMode: State<Boolean>,
    private val defaultColor: Long,
    private val examInfosViewState: EcgRecordInfosViewState,
    private val onOpenRecordInfoRequest: () -> Unit,
    private val samplingFrequency: Float,
    private val isMoreOptionsVisible: MutableState<Boolean>,
    private val onToggleDarkThemeRequest: () -> Unit,
    private val onGeneratePdfRequest: () -> Unit,
    private val isDarkMode: Boolean,
    private val generatingPdf: Boolean
) {
    /**
     * Being a member extension on `ColumnScope`, this can only be called with this instance and a
     * `ColumnScope` as receivers, that is, from inside a `Column`'s content. Every standard button
     * reads `itemsModifier` and `compactMode`, so a change to either updates all buttons together.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The two `weight(1f)` spacers split the leftover width equally. This places the module
        // buttons at the start, the filter-to-sampling group in the middle, and the time-mode
        // section with save and exit at the end. Module buttons are built from
        // `EcgAnalysisModules.entries`, so adding an enum entry adds a button. The click lambda is
        // remembered per callback and module ordinal, so recompositions reuse it unless either key
        // changes.
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {

                EcgAnalysisModules.entries.forEach { module ->
                    AnalysisBarButton(
                        modifier = itemsModifier.value,
                        label = module.title,
                        fullLabel = module.title,
                        selected = selectedModule == module,
                        withLabel = !compactMode.value,
                        iconContent = moduleButtonIconContent(module),
                        onClick = remember(onModuleChanged, module.ordinal) { { onModuleChanged(module) } }
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                AnalysisBarButton(
                    modifier = itemsModifier.value,
                    label = stringResource(Res.string.filters_text),
                    fullLabel = stringResource(Res.string.filters_text),
                    selected = false,
                    withLabel = !compactMode.value,
                    iconContent = filtersIconContent,
                    onClick = onOpenConfigureFilterRequest
                )
                AnalysisBarButton(
                    modifier = itemsModifier.value,
                    label = stringResource(Res.string.correction),
                    fullLabel = stringResource(Res.string.correction_electrode_inversion),
                    selected = false,
                    withLabel = !compactMode.value,
                    iconContent = correctionIconContent,
                    onClick = onOpenElectrodeInversionCorrectionRequest,
                    badgeContent = correctionBadgeContent(hasElectrodeInversionCorrection)
                )
                Spacer(modifier = Modifier.width(4.dp))
                timeInfoView(
                    timeViewState = timeViewState,
                    timeText = timeText,
                    timeCompactMode = timeCompactMode,
                    defaultColor = defaultColor
                )
                Spacer(modifier = Modifier.width(4.dp))
                patientInfoView(
                    compactMode = compactMode,
                    examInfosViewState = examInfosViewState,
                    onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                    itemsModifier = itemsModifier,
                    defaultColor = defaultColor
                )
                samplingFrequencyIcon?.let {
                    // This tooltip is emitted only when `samplingFrequencyIcon` is non-null. With
                    // a null icon, the rate is never shown, even though `samplingFrequency` is
                    // still held. The text joins the `sampling_rate` string, `": "`, the frequency
                    // formatted by the shared `toString(0)` extension, and `"Hz"`.
                    InpTooltipView(
                        tooltip = stringResource(Res.string.sampling_rate) + ": " + samplingFrequency.toString(
                            0
                        ) + "Hz",
                        icon = samplingFrequencyTooltipContent(it, defaultColor, compactMode)
                    )
                }
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(timeCompactMode.value) {
                    // This block and the next are keyed on opposite values of `timeCompactMode`,
                    // so only one stays visible once its animation ends. This one is visible while
                    // `timeCompactMode` is true. It is the only one given `isMoreOptionsVisible`,
                    // so that flag can be read or changed here but not in the other variant.
                    expandedTimeContent(
                        isMoreOptionsVisible = isMoreOptionsVisible,
                        defaultColor = defaultColor,
                        onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                        onGeneratePdfRequest = onGeneratePdfRequest,
                        isDarkMode = isDarkMode,
                        generatingPdf = generatingPdf
                    )
                }
                AnimatedVisibility(!timeCompactMode.value) {
                    // Visible while `timeCompactMode` is false. Unlike the other variant, it
                    // receives `itemsModifier` and `compactMode` but not `isDarkMode` or
                    // `isMoreOptionsVisible`. Both variants share the dark-theme and PDF callbacks
                    // and `generatingPdf`, so switching modes keeps the same actions available.
                    collapsedTimeContent(
                        defaultColor = defaultColor,
                        onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                        generatingPdf = generatingPdf,
                        onGeneratePdfRequest = onGeneratePdfRequest,
                        itemsModifier = itemsModifier,
                        compactMode = compactMode
                    )
                }
                AnalysisBarButton(
                    modifier = itemsModifier.value,
                    label = stringResource(Res.string.save_text),
                    fullLabel = stringResource(Res.string.save_text),
                    selected = false,
                    withLabel = !compactMode.value,
                    iconContent = saveIconContent,
                    onClick = onSaveRequest
                )
                AnalysisBarButton(
                    modifier = itemsModifier.value,
                    label = stringResource(Res.string.exit),
                    fullLabel = stringResource(Res.string.exit),
                    selected = false,
                    withLabel = !compactMode.value,
                    iconContent = exitIconContent,
                    onClick = onFinishRequest
                )
            }
        )
    }

}
