/*
 * Builds the ECG analysis top bar as composable content with a ColumnScope receiver, laid out as
 * one vertically centred row. From left to right, the row holds a selectable button per analysis
 * module, then filter and electrode-inversion correction buttons, then time, patient and optional
 * sampling-rate info. After those come either a collapsed more-options menu or the full action
 * buttons, and finally save and exit. Every click only forwards to a constructor callback. The
 * State fields are read during composition, so a change in them recomposes the row without
 * building a new instance.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibility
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
import vet.inpulse.app.analysis.ecg.utils.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.shared.utils.toString

/**
 * Implementing the composable function type lets an instance be passed wherever column content is
 * expected. Plain values are captured once at construction, while the State and MutableState
 * fields carry the inputs that change without rebuilding this object.
 */
internal class AnalysisTopBarColumnContent(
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
): @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row (
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One button is made per enum entry in declaration order, so a new module value gets a
            // button here with no other change; the highlighted one is the entry equal to
            // selectedModule.
            EcgAnalysisModules.entries.forEach {
                // Keying remember on the callback and the ordinal keeps the same click lambda
                // across recompositions, so for, say, ordinal 2 the cached lambda calls
                // onModuleChanged with that entry until the callback or the entry changes.
                val onModuleClick = remember(onModuleChanged, it.ordinal) {
                    {
                        onModuleChanged(it)
                    }
                }
                // Title and content description are both the module title; when compactMode is
                // true only the icon is shown, but the description still carries the name.
                AnalysisBarButton(
                    modifier = itemsModifier.value,
                    title = it.getTitle(),
                    contentDescription = it.getTitle(),
                    isSelected = selectedModule == it,
                    showTitle = !compactMode.value,
                    icon = { _ -> AnalysisTopBarModuleContent(module = it) },
                    onClick = onModuleClick
                )
            }
            // This spacer and the later weight(1f) spacer share the leftover width equally, which
            // centres the filters-to-sampling group between the module buttons and the trailing
            // actions.
            Spacer(modifier = Modifier.weight(1f))
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.filters_text),
                contentDescription = stringResource(Res.string.filters_text),
                isSelected = false,
                showTitle = !compactMode.value,
                icon = { AnalysisTopBarFilterContent() },
                onClick = onOpenConfigureFilterRequest
            )
            // The visible title uses the short correction string, while the content description
            // uses the longer electrode-inversion string; the badge is drawn from
            // hasElectrodeInversionCorrection.
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.correction),
                contentDescription = stringResource(Res.string.correction_electrode_inversion),
                isSelected = false,
                showTitle =  !compactMode.value,
                icon = { AnalysisTopBarCorrectionContent() },
                onClick = onOpenElectrodeInversionCorrectionRequest,
                badge = { AnalysisTopBarCorrectionBadge(hasElectrodeInversionCorrection = hasElectrodeInversionCorrection) }
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The time view collapses on timeCompactMode rather than compactMode, so it can switch
            // independently of the button labels.
            timeInfoView(timeViewState = timeViewState, timeText = timeText, compactMode = timeCompactMode, defaultColor = defaultColor)
            Spacer(modifier = Modifier.width(4.dp))
            patientInfoView(compactMode = compactMode, examInfosViewState = examInfosViewState, onOpenRecordInfoRequest = onOpenRecordInfoRequest, itemsModifier = itemsModifier, defaultColor = defaultColor)
            // The sampling-rate indicator is shown only when an icon was supplied. Its tooltip
            // joins the localized label, the frequency formatted with decimalCount = 0, and the Hz
            // suffix.
            if (samplingFrequencyIcon != null) {
                InpTooltipView(
                    tooltip = stringResource(Res.string.sampling_rate) + ": ${samplingFrequency.toString(decimalCount = 0)}Hz"
                ) {
                    AnalysisTopBarSamplingContent(
                        samplingFrequencyIcon = samplingFrequencyIcon,
                        defaultColor = defaultColor,
                        compactMode = compactMode
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            // The two AnimatedVisibility blocks use opposite values of timeCompactMode, so at rest
            // exactly one of the menu and the full actions is shown. While a switch animates, both
            // can be on screen. The menu receives isMoreOptionsVisible as MutableState, so it can
            // set the flag as well as read it.
            AnimatedVisibility(
                visible = timeCompactMode.value,
                content = {
                    AnalysisTopBarMoreOptions(
                        isMoreOptionsVisible = isMoreOptionsVisible,
                        defaultColor = defaultColor,
                        onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                        onGeneratePdfRequest = onGeneratePdfRequest,
                        isDarkMode = isDarkMode,
                        generatingPdf = generatingPdf
                    )
                }
            )
            // The same dark-theme and PDF callbacks and generatingPdf flag go to both variants, so
            // either layout triggers identical actions.
            AnimatedVisibility(
                visible = !timeCompactMode.value,
                content = {
                    AnalysisTopBarActions(
                        onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                        generatingPdf = generatingPdf,
                        onGeneratePdfRequest = onGeneratePdfRequest,
                        itemsModifier = itemsModifier,
                        compactMode = compactMode
                    )
                }

            )
            // Save and exit come after the trailing spacer, so they stay pinned to the right end
            // whichever actions variant is visible.
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.save_text),
                contentDescription = stringResource(Res.string.save_text),
                isSelected = false,
                showTitle = !compactMode.value,
                icon = { AnalysisTopBarSaveContent() },
                onClick = onSaveRequest
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.exit),
                contentDescription = stringResource(Res.string.exit),
                isSelected = false,
                showTitle = !compactMode.value,
                icon = { AnalysisTopBarExitContent() },
                onClick = onFinishRequest
            )
        }
    }

}
