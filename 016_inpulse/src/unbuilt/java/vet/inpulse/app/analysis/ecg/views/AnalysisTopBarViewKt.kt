/*
 * Draws the ECG analysis top bar and a dialog with patient and exam details. AnalysisTopBarView
 * measures its own width and stores it in state. From that width it derives two compact flags and
 * a button modifier, and hands them as State objects to the left, center and right item groups, so
 * each group reads the current values itself. The dialog side lays out patient and record fields
 * in a scrollable card with a custom scrollbar. The shared infoText row draws each field as an
 * optional icon, an animated label and a value, and blank values are usually shown as a dash.
 */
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
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.light_theme
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.PatientInfoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Spacer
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
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.analysis.ecg.utils.getTitle
import vet.inpulse.shared.utils.toString
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.clock_icon_description
import zalnenex.app.generated.resources.medical_clinic
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.no_drugs
import vet.inpulse.app.registration.views.shared.LabelAndValueView
import vet.inpulse.app.shared.views.InpScrollbarView
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.TextStyle
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.weight_text
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.responsible_text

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
    // Taken from the theme on every composition and passed to the center items, so a theme switch
    // changes their tint on the next recomposition.
    val defaultColor = MaterialTheme.colorScheme.onSurfaceVariant
    // rememberSaveable keeps the menu's open flag through saved-state restoration. The same
    // MutableState goes to the right items, and the dropdown item clicks write false into it to
    // close the menu.
    val isMoreOptionsVisible = rememberSaveable { mutableStateOf(false) }
    // Read from the composition local so the theme menu item can label itself with the opposite
    // theme.
    val isDarkMode = LocalIsDarkTheme.current

    // Builds "[initial - final]" only when both showing times are non-null. If either is null the
    // builder is still empty, so clear() leaves an empty string and the center items receive "".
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

    // Starts at 0.dp, so on the first composition both compact flags below are true until
    // BoxWithConstraints writes the real measured width.
    val topBarWidth = remember { mutableStateOf(0.dp) }
    // The remember is keyed on the width value, so every width change builds a fresh derived
    // state. The flag is true below 1220dp: a 1000dp bar is compact, a 1300dp bar is not.
    val compactMode = remember(topBarWidth.value) {
        derivedStateOf { topBarWidth.value < 1220.dp }
    }
    // A second, narrower threshold. At 800dp the bar is compact (below 1220) but timeCompactMode
    // is false (not below 640). At 600dp both flags are true.
    val timeCompactMode = remember(topBarWidth.value) {
        derivedStateOf { topBarWidth.value < 640.dp }
    }
    // Rebuilt only when the compact flag flips. Compact buttons are a fixed 40dp square; otherwise
    // they fill the bar's height at 85dp wide. Every bar button shares this one modifier.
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
    // The first matching branch wins, from the highest threshold down. For example, 2000 Hz fails
    // 3800 but passes 1900, giving the 2k icon, and 16000 Hz gives 8k-plus. Any rate under 950 Hz
    // yields null, and then no sampling-rate icon is drawn.
    val samplingFrequencyIcon: ImageVector? = when {
        samplingFrequency >= 15200f -> Icons.Outlined._8kPlus
        samplingFrequency >= 7600f -> Icons.Outlined._8k
        samplingFrequency >= 3800f -> Icons.Outlined._4k
        samplingFrequency >= 1900f -> Icons.Outlined._2k
        samplingFrequency >= 950f -> Icons.Outlined._1k
        else -> null
    }

    // A null modifier argument falls back to the empty Modifier, so callers may pass null
    // explicitly.
    BoxWithConstraints(modifier = modifier ?: Modifier) {
        // Writing maxWidth into state during composition feeds the width-keyed remembers above.
        // When the available width changes, the flags and modifier are recomputed on the following
        // recomposition.
        topBarWidth.value = this.maxWidth

        // SpaceBetween pins the left group to the start and the right group to the end, and places
        // the center group in the remaining space between them.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Receives the State wrappers rather than their values, so the group reads the compact
            // flag and modifier where it uses them.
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

            // The center group is the only one given timeCompactMode, the time text and the
            // precomputed sampling icon, which may be null.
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

            // The right group owns the more-options visibility state and the PDF progress flag,
            // along with the save, finish, theme and PDF callbacks.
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

/**
 * Picks the icon from the patient's species through getKnowableSpeciesIcon and draws it at a fixed
 * 24dp. It has no content description, so screen readers skip it.
 */
@Composable
private fun patientInfoViewIcon(
        examInfosViewState: EcgRecordInfosViewState,
        color: Color,
)
    {
    val icon = examInfosViewState.patientInfos.species.getKnowableSpeciesIcon()
    Icon(
        modifier = Modifier.size(24.dp),
        imageVector = icon,
        tint = color,
        contentDescription = null
        )
    }

/**
 * Chooses between two renderings of the patient. In compact mode it is a bar button showing the
 * species icon and name. Otherwise it is a clickable PatientInfoView wrapped in a tooltip. Both
 * forms call onOpenRecordInfoRequest when clicked and show recordNameText as their tooltip.
 */
@Composable
private fun AnimatedContentScope.patientInfoView(
        examInfosViewState: EcgRecordInfosViewState,
        recordNameText: String,
        onOpenRecordInfoRequest: () -> Unit,
        itemsModifier: State<Modifier>,
        compactMode: State<Boolean>,
        defaultColor: Color,
        isInCompactMode: Boolean,
)
    {
    // A blank or whitespace-only name becomes "-", so neither form ever shows an empty label.
    val patientName = examInfosViewState.patientInfos.name.takeIf { it.isNotBlank() } ?: "-"

    // The branch is chosen by the isInCompactMode argument, which AnimatedContent supplies as its
    // target state.
    if (isInCompactMode)
        {
        // Uses the shared bar modifier's current value, so in compact mode this button has the
        // same 40dp size as its neighbours.
        AnalysisBarButton(
            modifier = itemsModifier.value,
            icon = {
                patientInfoViewIcon(
                    examInfosViewState = examInfosViewState,
                    color = AnalysisTopBarDefaults.buttoniconColor
                    )
                },
            text = patientName,
            onClick = onOpenRecordInfoRequest,
            tooltip = recordNameText,
            enabled = true
            )
        }
    else
        {
        // The tooltip wraps the whole info block, so hovering anywhere over it shows the record
        // name.
        InpTooltipView(tooltipText = recordNameText) {
            // Modifier order matters here: clip comes before clickable, so the click feedback
            // stays inside the medium shape. Padding comes after clickable, so the 4dp inset still
            // counts as part of the click target. A missing species or breed is passed on as null
            // names.
            PatientInfoView(
                modifier = Modifier
                        .fillMaxHeight()
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(onClick = onOpenRecordInfoRequest)
                        .padding(4.dp),

                examinationStartDate = { Text(examInfosViewState.startTime.asFormattedString()) },
                patientName = patientName,
                patientRace = examInfosViewState.patientInfos.breed?.name,
                patientSpecies = examInfosViewState.patientInfos.species?.name,
                knownSpecies = examInfosViewState.patientInfos.species?.toKnownSpecies(),
                textColor = defaultColor,
                kaleidoRecordId = null,
                showIcon = false,
                )
            }
        }
    }

/**
 * Adds two items to an open dropdown: a theme toggle and PDF generation. Each click runs its
 * request and then closes the menu by writing false to the shared visibility state.
 */
@Composable
private fun ColumnScope.moreOptionsViewDropdownItems(
        defaultColor: Color,
        isGeneratingPdf: Boolean,
        isDarkTheme: Boolean,
        isMoreOptionsVisible: MutableState<Boolean>,
        onGeneratePdfRequest: () -> Unit,
        onToggleDarkThemeRequest: () -> Unit,
)
    {
    // The label names the theme the user would switch to: light_theme while the app is dark,
    // dark_theme otherwise.
    DropdownMenuItem(
        text = {
            Text(
                text = if (isDarkTheme) stringResource(Res.string.light_theme) else stringResource(Res.string.dark_theme),
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
                )
            },
        onClick = remember(onToggleDarkThemeRequest, isMoreOptionsVisible) {
            {
                // Remembered with the callback and the state as keys, so the lambda keeps its
                // identity across recompositions. The request runs before the menu is hidden.
                onToggleDarkThemeRequest(); isMoreOptionsVisible.value = false
                }
            },
        leadingIcon = {
            Icon(imageVector = Icons.Default.BrightnessMedium, contentDescription = null, tint = defaultColor)
            },
        )

    // While a PDF is being generated, the leading icon becomes a 24dp progress spinner in the
    // default color. Otherwise it shows the PDF drawable at the same size, so the item's layout
    // does not shift.
    DropdownMenuItem(
        text = {
            Text(stringResource(Res.string.generate_pdf))
            },
        onClick = remember(onGeneratePdfRequest, isMoreOptionsVisible) {
            {
                // Closes the menu right after asking for the PDF. Progress is then visible only
                // through the isGeneratingPdf flag where this item is shown again.
                onGeneratePdfRequest(); isMoreOptionsVisible.value = false
                }
            },
        leadingIcon = {
            if (isGeneratingPdf) CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = defaultColor
                )
            else Icon(
                painter = painterResource(Res.drawable.generate_pdf),
                contentDescription = null,
                tint = defaultColor,
                modifier = Modifier.size(24.dp)
                )
            },
        )
    }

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
    // Two weight(1f) spacers (after the correction button and before the action buttons) split the
    // leftover width equally. This keeps the time, patient and sampling group centered between the
    // module buttons and the actions.
    Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // One button per enum entry, in declaration order. A button is selected only when it
        // equals selectedModule. Its click lambda is remembered per callback and module ordinal,
        // so each button keeps a stable handler.
        for (module in EcgAnalysisModules.entries) {
            AnalysisBarButton(itemsModifier.value, title = module.getTitle(), tooltipText = module.getTitle(), selected = selectedModule == module, onClick = remember(onModuleChanged, module.ordinal) { { onModuleChanged(module) } }, icon = module.getIconLambda(), textVisible = !compactMode.value)
        }
        Spacer(modifier = Modifier.weight(1f))
        // Like every bar button here, its text is hidden whenever compactMode is true, leaving
        // only the icon and tooltip.
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.filters), contentDescription = stringResource(Res.string.filters_text), modifier = it, tint = it.color)}, title = stringResource(Res.string.filters_text), tooltipText = stringResource(Res.string.filters_text), selected = false, onClick = onOpenConfigureFilterRequest, textVisible = !compactMode.value)
        // The detection button exists only while the app's experimentalMode flag is set. Its title
        // uses detection_text, but its tooltip and click both point to the species parameters.
        if(LocalAppFlags.current.experimentalMode) {
            AnalysisBarButton(itemsModifier.value, icon = ecgDetectionIcon, title = stringResource(Res.string.detection_text), tooltipText = stringResource(Res.string.species_params_text), selected = false, onClick = onOpenSpeciesParamsRequest, textVisible = !compactMode.value)
        }
        // The tooltipOverlay lambda hands electrodeInversionContent the correction flag and its
        // own scope, so the overlay can be drawn over the button.
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.electrode_correction), contentDescription = stringResource(Res.string.correction), modifier = it, tint = it.color)}, title = stringResource(Res.string.correction), tooltipText = stringResource(Res.string.correction_electrode_inversion), selected = false, tooltipOverlay = {electrodeInversionContent(hasElectrodeInversionCorrection, this)}, onClick = onOpenElectrodeInversionCorrectionRequest, textVisible = !compactMode.value)
        Spacer(modifier = Modifier.width(4.dp))
        // The 4dp spacers on both sides keep the time block off the correction button and the
        // patient info.
        timeInfoView(timeViewState = timeViewState, timeText = timeText, timeCompactMode = timeCompactMode, defaultColor = defaultColor)
        Spacer(modifier = Modifier.width(4.dp))
        // The patient block reads compactMode and itemsModifier from their State wrappers, like
        // the module buttons do.
        patientInfoView(compactMode = compactMode, examInfosViewState = examInfosViewState, onOpenRecordInfoRequest = onOpenRecordInfoRequest, itemsModifier = itemsModifier, defaultColor = defaultColor)
        // Drawn only when an icon was chosen, that is, for rates of 950 Hz and up. The tooltip
        // text joins the localized label, the rate formatted by the shared toString(0) helper, and
        // "Hz".
        samplingFrequencyIcon?.also { icon ->
            InpTooltipView(text = "${stringResource(Res.string.sampling_rate)}: ${samplingFrequency.toString(0)}Hz") {
                samplingFrequencyTooltipContent(icon, defaultColor, compactMode)
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        // The two AnimatedVisibility blocks use opposite conditions. When timeCompactMode is true
        // the more-options content is shown; when it is false the compact actions are shown. Apart
        // from the transition, only one of them is on screen.
        AnimatedVisibility(timeCompactMode.value) {
            moreOptionsContent(isMoreOptionsVisible = isMoreOptionsVisible, defaultColor = defaultColor, onToggleDarkThemeRequest = onToggleDarkThemeRequest, onGeneratePdfRequest = onGeneratePdfRequest, isDarkMode = isDarkMode, generatingPdf = generatingPdf, scope = this)
        }
        AnimatedVisibility(!timeCompactMode.value) {
            compactActionsContent(onToggleDarkThemeRequest = onToggleDarkThemeRequest, generatingPdf = generatingPdf, onGeneratePdfRequest = onGeneratePdfRequest, itemsModifier = itemsModifier, compactMode = compactMode, scope = this)
        }
        // Save and exit are always the last two buttons. Neither depends on a width flag except
        // for hiding its text in compact mode.
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.save), contentDescription = stringResource(Res.string.save_text), modifier = it, tint = it.color)}, title = stringResource(Res.string.save_text), tooltipText = stringResource(Res.string.save_text), selected = false, onClick = onSaveRequest, textVisible = !compactMode.value)
        AnalysisBarButton(itemsModifier.value, icon = {Icon(painter = painterResource(Res.drawable.logout), contentDescription = stringResource(Res.string.exit), modifier = it, tint = it.color)}, title = stringResource(Res.string.exit), tooltipText = stringResource(Res.string.exit), selected = false, onClick = onFinishRequest, textVisible = !compactMode.value)
    }
}

/**
 * A decorative balance icon at the given size, with no content description.
 */
@Composable
private fun patientInfoBalanceIcon(iconsSize: Dp) {
    Icon(
        imageVector = Icons.Default.Balance,
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

/**
 * A decorative person icon at the given size, with no content description.
 */
@Composable
private fun patientInfoPersonIcon(iconsSize: Dp) {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

/**
 * A clinic drawable loaded as a painter resource, sized by the caller and left without a content
 * description.
 */
@Composable
private fun recordInfosClinicIcon(iconsSize: Dp) {
    Icon(
        painter = painterResource(Res.drawable.medical_clinic),
        contentDescription = null,
        modifier = Modifier.size(iconsSize),
    )
}

/**
 * The only one of these small icons with a content description, taken from the clock description
 * resource.
 */
@Composable
private fun recordInfosTimerIcon(iconsSize: Dp) {
    Icon(
        imageVector = Icons.Default.Timer,
        contentDescription = stringResource(Res.string.clock_icon_description),
        modifier = Modifier.size(iconsSize),
    )
}

// Compact mode stacks the patient and record infos; otherwise they share one row.
@Composable
private fun AnimatedContentScope.animatedPatientInfoContent(
    patientInfosState: State<EcgRecordInfosViewState.PatientInfosViewState>,
    iconsSize: Dp,
    recordInfosViewState: EcgRecordInfosViewState,
    isInCompactMode: Boolean,
) {
    // In compact mode both blocks take the full width, one under the other, 8dp apart.
    if (isInCompactMode) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // iconsSize.value passes the raw dp number, since both info views take a Float size.
            patientInfoView(patientInfosState, iconsSize.value, Modifier.fillMaxWidth())
            recordInfosView(recordInfosViewState, iconsSize.value, Modifier.fillMaxWidth())
        }
    } else {
        // Side by side, the two equal weights give each block half of the row's width, with both
        // aligned to the top.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            patientInfoView(
                patientInfosState,
                iconsSize.value,
                Modifier.weight(1f),
            )
            recordInfosView(
                recordInfosViewState,
                iconsSize.value,
                Modifier.weight(1f),
            )
        }
    }
}

/**
 * A full-width-capable dialog with the pet's details, an optional veterinarian section, a compact
 * or expanded extra block, and the comment and drug lists. All of it scrolls in one column with a
 * reversed custom scrollbar on the right edge.
 */
@Composable
fun AnalysisPatientInfoDialogView(
    recordInfosViewState: EcgRecordInfosViewState,
    onDismissRequest: () -> Unit,
    iconsSize: Dp = 18.dp
) {

    // Delegation reads the patient infos on every access. Every later use goes through safe calls,
    // so a missing pet, owner or veterinarian falls back to a default or empty text.
    val patientInfos by recordInfosViewState.patientInfos
    // Starts as true and is recreated as true whenever the pet identifier changes. Nothing in this
    // function writes to it.
    val compactMode by remember(patientInfos?.pet?.identifier) {
        mutableStateOf(true)
    }

    // A single scroll state drives both the column's verticalScroll and the scrollbar adapter. The
    // two stay in sync only because they share this instance.
    val scrollState = rememberScrollState()
    val adapterScroll = ScrollbarAdapter(scrollState)
    // reverse = true here has to agree with the reverse flag given to InpScrollbarView below, so
    // the thumb and the content scroll the same way.
    val rememberAdapterScroll = vet.inpulse.app.shared.views.inp_scrollbar.rememberAdapterScrollbar(
        adapterScroll,
        reverse = true
    )

    // usePlatformDefaultWidth = false lets the card take its own width instead of the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {

        ElevatedCard {
            // The title is empty, so the bar only carries the cancel button, which calls the same
            // dismiss callback as tapping outside. The transparent container lets the card's color
            // show through.
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onDismissRequest) {
                        Icon(Icons.Default.Cancel, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors().copy(
                    containerColor = Color.Transparent
                )
            )

            // A small gap between the toolbar and the scrolling content.
            Spacer(modifier = Modifier.height(8.dp))

            // The Box lets the scrollbar be aligned at the right edge, on top of the scrolling
            // column.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The horizontal padding is applied before verticalScroll, so the inset sits
                // outside the scrolling area.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {

                    // Animates between the compact and expanded layouts whenever compactMode
                    // changes. The compact value reaches the branch below as the lambda argument.
                    AnimatedContent(
                        targetState = compactMode
                    ) { compact ->

                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The weights 0.4, 0.4 and 0.6 share the width left after the 4dp
                            // gaps. Identifier and sex each get 0.4/1.4, about 29%, and breed gets
                            // 0.6/1.4, about 43%.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // The identifier is passed as is, possibly null. How a null value
                                // is drawn is up to ValueWithIconAndTitle.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.4f),
                                    icon = Icons.Default.Tag,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Identifiant",
                                    value = patientInfos?.pet?.identifier
                                )

                                // The male icon is chosen only when the sex text equals exactly
                                // "Male". Any other value, including null, gets the female icon,
                                // and a null sex is shown as an empty string.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.4f),
                                    icon = if (patientInfos?.pet?.sex == "Male") Icons.Default.Male else Icons.Default.Female,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Sexe",
                                    value = patientInfos?.pet?.sex ?: ""
                                )

                                // A missing breed or breed name shows as an empty string.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(0.6f),
                                    icon = Icons.Default.Pets,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Race",
                                    value = patientInfos?.pet?.breed?.name ?: ""
                                )
                            }

                            // The second row gives weight, birth and sterilization equal thirds of
                            // the width after the gaps.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {

                                // When there is no weight, the emptyText argument gives this field
                                // its own fixed placeholder.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Scale,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Poids",
                                    value = patientInfos?.pet?.weightWithUnit,
                                    emptyText = "Aucun poids"
                                )

                                // When there is no birth date, the fallback is the pet's
                                // age-or-birth text, which can itself be null.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Cake,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Naissance",
                                    value = patientInfos?.pet?.birthDate,
                                    emptyText = patientInfos?.pet?.ageOrBirthText
                                )

                                // The same sterilization text is passed as both the value and the
                                // empty fallback.
                                ValueWithIconAndTitle(
                                    modifier = Modifier.weight(1.0f),
                                    icon = Icons.Default.Spa,
                                    image = null,
                                    imageSize = iconsSize,
                                    title = "Stérilisé",
                                    value = patientInfos?.pet?.sterilizationText?.text(),
                                    emptyText = patientInfos?.pet?.sterilizationText?.text()
                                )
                            }

                            // The veterinarian block is animated in only while the veterinarian is
                            // non-null, and animated out when it becomes null.
                            AnimatedVisibility(
                                modifier = Modifier.fillMaxWidth(),
                                visible = patientInfos?.veterinary != null) {

                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {

                                        // Read again inside the block, so it reflects the current
                                        // state on each recomposition.
                                        val veterinary = patientInfos?.veterinary

                                        // The text helper gets a fixed empty value to show if the
                                        // veterinarian has no usable text.
                                        Text(
                                            text = veterinary.text(emptyValue = "Aucun vétérinarire sélectionné"),
                                            style = MaterialTheme.typography.bodyMedium
                                        )

                                    }

                                    // The label is drawn below the name in the smaller labelMedium
                                    // style.
                                    Text(
                                        text = "Vétérinaire",
                                        style = MaterialTheme.typography.labelMedium
                                    )

                                }


                                Spacer(modifier = Modifier.height(4.dp))
                            }


                            // Only the compact branch shows the species and owner rows. The
                            // expanded branch shows just a centered line of text.
                            if (compact) {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The species name falls back to an empty string. The action
                                    // lambda is empty, so nothing happens on interaction.
                                    CompactModeView(
                                        modifier = Modifier.fillMaxWidth(),
                                        title = "Espèce",
                                        value = patientInfos?.pet?.species?.name ?: "",
                                        prefix = "_Race_",
                                        action = { },
                                        icon = Icons.Default.Pets,
                                    )


                                    // A fixed text replaces the owner when the owner, or its text,
                                    // is null.
                                    CompactModeView(
                                        modifier = Modifier.fillMaxWidth(),
                                        title = "Propriétaire",
                                        value = patientInfos?.owner?.text()
                                            ?: "Aucun propriétaire ?",
                                        prefix = "Dupont Dupont",
                                        action = {},
                                        icon = Icons.Default.People,
                                    )


                                }
                            } else {
                                // The expanded branch has an extra 8dp of top padding and a single
                                // centered text in a fixed color.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text(
                                        modifier = Modifier
                                            .fillMaxWidth(),
                                        text = "Masquer les détails",
                                        color = Color(0xFF0E3C84),
                                        style = MaterialTheme.typography.bodyLarge,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }


                        }
                    }

                    // Spaces the comment and drug sections from the animated block above.
                    Spacer(modifier = Modifier.height(4.dp))

                    // When there are no comments, the localized no-comments text is shown instead.
                    // The icon uses the dialog's iconsSize.
                    LabelAndValueView(
                        modifier = Modifier.padding(top = 4.dp),
                        label = stringResource(Res.string.comments_text),
                        value = recordInfosViewState.comments,
                        emptyText = stringResource(Res.string.no_comments),
                        icon = Icons.AutoMirrored.Filled.Comment,
                        iconSize = iconsSize
                    )

                    // Built the same way as the comments section, with its own no-drugs text.
                    LabelAndValueView(
                        modifier = Modifier.padding(top = 4.dp),
                        label = stringResource(Res.string.drugs),
                        value = recordInfosViewState.drugs,
                        emptyText = stringResource(Res.string.no_drugs),
                        icon = Icons.Default.Medication,
                        iconSize = iconsSize
                    )

                }

                // Placed at the vertical center of the right edge, over the column, and driven by
                // the remembered adapter. Its reverse flag matches the one given to the adapter.
                InpScrollbarView(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    scrollAdapter = rememberAdapterScroll, reverse = true
                )

            }
        }
    }
}

// ============================================================================
// INFORMATIONS PATIENT - Dialog principal
// ============================================================================
@Composable
private fun BoxWithConstraintsScope.patientInfoDialogBox(
    modifier: Modifier,
    compactMode: MutableState<Boolean>,
    onDismissRequest: () -> Unit,
    scrollState: ScrollState,
    rememberAdapterScroll: InpVerticalScrollBar,
    recordInfosViewState: EcgRecordInfosViewState,
    iconsSize: Float,
    patientInfos: State<EcgRecordInfosViewState.PatientInfosViewState>,
) {
    // Compact layout whenever the available width is 440dp or less
    compactMode.setCompactMode(maxWidth <= 440.dp)
    // The card's height is capped at 480dp, so taller content has to scroll inside the body
    // instead of growing the card.
    ElevatedCard(
        modifier = modifier.heightIn(max = 480.dp),
        shape = MaterialTheme.shapes.medium,
    ) {
        // The body gets the same MutableState that was just set from maxWidth, so it reads this
        // pass's compact flag.
        patientInfoDialogBody(
            onDismissRequest = onDismissRequest,
            scrollState = scrollState,
            rememberAdapterScroll = rememberAdapterScroll,
            recordInfosViewState = recordInfosViewState,
            iconsSize = iconsSize,
            compactMode = compactMode,
            patientInfos = patientInfos
        )
    }
}

/**
 * Reads the compact flag. It is the counterpart of setCompactMode below.
 */
private fun MutableState<Boolean>.isCompactMode() = value

/**
 * Writes the compact flag. Any composable reading this state recomposes when the value changes.
 */
private fun MutableState<Boolean>.setCompactMode(value: Boolean) { this.value = value }

/**
 * Returns the current patient infos held by the State.
 */
private fun State<EcgRecordInfosViewState.PatientInfosViewState>.getPatientInfos() = value

/**
 * Draws one labelled row: an icon slot, an animated label, and the value. The value's weight(1f)
 * makes it take all the width the icon and label leave. The default icon is an empty 18dp box, so
 * rows without an icon line up with rows that have one.
 */
@Composable
private fun infoText(
    text: String,
    label: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    icon: @Composable () -> Unit = {
        Box(
            Modifier.size(18.dp)
        ){}
    }
) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The icon slot is drawn first, so it always sits at the row's start.
    icon.invoke()
    // The AnimatedContent target is whether the label has any non-blank text. An empty label, as
    // used for the section headings, gives false, so adding or removing a label animates.
    AnimatedContent(!label.isNullOrBlank()) { anim ->
        infoTextContent(label, style, this, anim)
    }
    // The value uses the same style as the label, which lets the heading calls switch both to
    // titleMedium at once.
    Text(
        text = text,
        style = style,
        modifier = Modifier.weight(1f)
    )
}

// Blank patient fields are shown as "-"; the gender is shown as given.
@Composable
@Suppress("ktlint")
private fun patientInfoView(
    patientInfos: State<EcgRecordInfosViewState.PatientInfosViewState>,
    iconsSize: Float,
    modifier: Modifier
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
) {
    // The section title passes an empty label, so only the heading text is drawn, in titleMedium.
    infoText(
        text = stringResource(Res.string.patient_information),
        label = "",
        style = MaterialTheme.typography.titleMedium,
    )
    // Puts the species visual next to a column holding the name, species and breed rows,
    // vertically centered on each other.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Re-animates when the species object changes and passes the new species into
        // speciesContent, together with the icon size and the full infos state.
        AnimatedContent(
            targetState = patientInfos.value.species,
        ) { species -> speciesContent(iconsSize, patientInfos, this, species) }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank name shows as "-".
            infoText(
                text = patientInfos.value.name.ifBlank { "-" },
                label = stringResource(Res.string.name_text)
            )
            // A null species shows as "-". Unlike the name, a species whose name is blank is shown
            // unchanged.
            infoText(
                text = patientInfos.value.species?.name ?: "-",
                label = stringResource(Res.string.species_text)
            )
            // A null breed shows as "-".
            infoText(
                text = patientInfos.value.breed?.name ?: "-",
                label = stringResource(Res.string.breed_text)
            )
        }
    }
    // The gender row is the only one here with no blank fallback, so an empty gender leaves the
    // value cell empty.
    infoText(
        text = patientInfos.value.gender,
        label = stringResource(Res.string.gender_text),
        icon = { genderIcon(iconsSize) }
    )
    // The age, weight and owner rows each replace a blank value with "-" and use their own icon at
    // the given size.
    infoText(
        text = patientInfos.value.age.ifBlank { "-" },
        label = stringResource(Res.string.age_text),
        icon = { ageIcon(iconsSize) }
    )
    infoText(
        text = patientInfos.value.weight.ifBlank { "-" },
        label = stringResource(Res.string.weight_text),
        icon = { weightIcon(iconsSize) }
    )
    infoText(
        text = patientInfos.value.ownerName.ifBlank { "-" },
        label = stringResource(Res.string.owner_text),
        icon = { ownerIcon(iconsSize) }
    )
}

/**
 * Draws the exam heading and three rows: establishment, responsible person and exam date. Each
 * blank value becomes "-".
 */
@Composable
private fun recordInfosView(
  recordInfosViewState: EcgRecordInfosViewState,
  iconsSize: Float,
  modifier: Modifier,
) {
  // A 4dp vertical gap separates the heading and each row.
  Column(
      modifier = modifier,
      verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    // The heading has an empty label and no icon, so it renders as a plain title above the three
    // labelled rows.
    infoText(
        text = stringResource(Res.string.exam_info),
        label = "",
        style = MaterialTheme.typography.titleMedium
    )
    // Blank values are shown as a dash
    recordInfosViewState.establishmentName.ifBlank { "-" }.let {
      // The establishment icon is sized by iconsSize.
      infoText(
          text = it,
          label = stringResource(Res.string.establishment_text),
          icon = {
            establishmentIcon(iconsSize = iconsSize)
          },
      )
    }
    // The responsible row's drawable is the only icon here that takes no size argument.
    recordInfosViewState.responsibleName.ifBlank { "-" }.let {
      infoText(
          text = it,
          label = stringResource(Res.string.responsible_text),
          icon = {
            responsibleDrawable()
          },
      )
    }
    // The exam date is shown as the string it arrives in. Only a blank value is replaced.
    recordInfosViewState.examDateTime.ifBlank { "-" }.let {
      infoText(
          text = it,
          label = stringResource(Res.string.date_of_exam),
          icon = {
            examDateIcon(iconsSize = iconsSize)
          },
      )
    }
  }
}

/**
 * Wraps the dialog content in BoxWithConstraints and passes its scope along, so dialogContent can
 * read the available size. All other arguments are forwarded unchanged, and the patient infos are
 * typed as State<*>.
 */
@Composable
private fun dialogBody(
  modifier: Modifier,
  compactMode: MutableState<Boolean>,
  onDismissRequest: () -> Unit,
  scrollState: ScrollState,
  rememberAdapterScroll: InpVerticalScrollBar,
  recordInfosViewState: EcgRecordInfosViewState,
  iconsSize: Float,
  patientInfos: State<*>,
) {
  // BoxWithConstraints measures before its content is composed, so the scope passed below has the
  // constraints of this pass.
  BoxWithConstraints {
    dialogContent(
        modifier = modifier,
        compactMode = compactMode,
        onDismissRequest = onDismissRequest,
        scrollState = scrollState,
        rememberAdapterScroll = rememberAdapterScroll,
        recordInfosViewState = recordInfosViewState,
        iconsSize = iconsSize,
        patientInfos = patientInfos,
        scope = this,
    )
  }
}
