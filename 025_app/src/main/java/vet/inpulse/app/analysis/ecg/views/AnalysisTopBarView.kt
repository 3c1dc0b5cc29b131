/*
 * Draws the top bar of the ECG analysis screen and a dialog with the exam's patient and record
 * details. AnalysisTopBarView measures its own width with BoxWithConstraints and derives two
 * compact flags from it. These flags decide whether buttons show titles, how large they are, and
 * whether the theme and PDF actions sit inline or in an overflow menu. Every user action leaves
 * through a callback parameter; the only state held here is the measured width and whether that
 * menu is open. The private helpers draw the patient block, the time column and the tinted icons
 * passed into each AnalysisBarButton icon slot.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.material.icons.filled.Troubleshoot
import zalnenex.app.generated.resources.settings_in_ui
import zalnenex.app.generated.resources.electrode_correction
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.logout
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined._1k
import androidx.compose.material.icons.outlined._2k
import androidx.compose.material.icons.outlined._4k
import androidx.compose.material.icons.outlined._8k
import androidx.compose.material.icons.outlined._8kPlus
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.clock_icon_description
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.correction
import zalnenex.app.generated.resources.correction_electrode_inversion
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.detection_text
import zalnenex.app.generated.resources.drugs
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.exit
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.generating_pdf
import zalnenex.app.generated.resources.light_theme
import zalnenex.app.generated.resources.medical_clinic
import zalnenex.app.generated.resources.no_comments
import zalnenex.app.generated.resources.no_drugs
import zalnenex.app.generated.resources.open_exam_information
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.sampling_rate
import zalnenex.app.generated.resources.save_text
import zalnenex.app.generated.resources.saving
import zalnenex.app.generated.resources.species_params_text
import zalnenex.app.generated.resources.theme_text
import zalnenex.app.generated.resources.veterinarian_icon
import zalnenex.app.generated.resources.weight_text
import kotlin.collections.listOfNotNull
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalAppFlags
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.utils.title
import vet.inpulse.app.analysis.ecg.utils.Icon
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.InfoDialogScaffold
import vet.inpulse.app.shared.views.InfoMultilineRow
import vet.inpulse.app.shared.views.InfoPatientHeader
import vet.inpulse.app.shared.views.InfoRow
import vet.inpulse.app.shared.views.InfoSection
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.shared.utils.toString

/**
 * Stateless apart from layout state: the caller supplies the selected module, the progress flags
 * and the exam data, and receives every click as a callback. Read from left to right, the bar
 * holds the module tabs, the tool buttons, the time, patient and sampling-rate block, then the
 * theme, PDF, save and exit actions.
 */
@Composable
fun AnalysisTopBarView(
    modifier: Modifier = Modifier,
    timeViewState: EcgTimeViewState,
    selectedModule: EcgAnalysisModules,
    examInfosViewState: EcgRecordInfosViewState,
    generatingPdf: Boolean,
    isSaving: Boolean,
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
    onToggleDarkThemeRequest: () -> Unit,
) {
    val defaultColor = MaterialTheme.colorScheme.onSurfaceVariant
    // rememberSaveable keeps the menu's open state across recreation of the saved state. All four
    // menu lambdas below share this one MutableState object.
    val isMoreOptionsVisible = rememberSaveable { mutableStateOf(false) }
    // Chooses whether the overflow menu item is labelled light theme or dark theme. The inline
    // theme button keeps a fixed label.
    val isDarkMode = LocalIsDarkTheme.current
    // Builds the visible window as "[initial - final]" only when both ends are known. If either
    // end is null the string stays empty, and timeTextColumn then hides that line.
    val time = buildString {
        if(timeViewState.initialShowingTime != null && timeViewState.finalShowingTime != null) {
            append("[")
            append(timeViewState.initialShowingTime)
            append(" - ")
            append(timeViewState.finalShowingTime)
            append("]")
        } else {
            // The builder is still empty in this branch, so clear() leaves the result as the empty
            // string.
            clear()
        }
    }
    
    // Bar width thresholds below which items collapse to icons and the time/extra actions compact
    var topBarWidth by remember { mutableStateOf(0.dp) }
    // Width starts at 0.dp, so both compact flags are true until BoxWithConstraints writes the
    // first measured width. Example: at 900.dp, compactMode is true (900 < 1220) and
    // timeCompactMode is false (900 >= 640), so titles are hidden but the theme and PDF buttons
    // stay inline.
    val compactMode by remember(topBarWidth) { derivedStateOf {  topBarWidth < 1220.dp } }
    // Below 640.dp the inline theme and PDF buttons are swapped for the overflow menu, and the
    // time column shows only its clock icon.
    val timeCompactMode by remember(topBarWidth) { derivedStateOf {  topBarWidth < 640.dp } }
    
    // One shared modifier gives every bar button the same footprint. Compact mode uses a 40.dp
    // square with the icon only. Wide mode uses 85.dp columns at full bar height, leaving room for
    // a title under the icon.
    val itemsModifier by remember(compactMode) { derivedStateOf {
        if(compactMode) {
            Modifier.size(40.dp)
        } else {
            Modifier.fillMaxHeight().width(85.dp)
        }
    } }

    // The first matching threshold wins, so the checks run from high to low. Example: 2000f fails
    // 15200, 7600 and 3800 but passes 1900, so it gets _2k. Anything under 950f gives null, and
    // then no sampling-rate icon is drawn.
    val samplingFrequencyIcon = when {
        samplingFrequency >= 15200f -> Icons.Outlined._8kPlus
        samplingFrequency >= 7600f -> Icons.Outlined._8k
        samplingFrequency >= 3800f -> Icons.Outlined._4k
        samplingFrequency >= 1900f -> Icons.Outlined._2k
        samplingFrequency >= 950f -> Icons.Outlined._1k
        else -> null
    }
    
    // The bar's own maxWidth is written into topBarWidth on every pass, so the compact flags
    // follow the actual space given to the bar rather than the window size.
    BoxWithConstraints(modifier) {
        topBarWidth = maxWidth
        
        // The height is fixed at exactly 70.dp, so fillMaxHeight children and the 85.dp wide-mode
        // buttons all share one height. Only the bottom corners are rounded, so the bar sits flush
        // against the top edge.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .requiredSizeIn(minHeight = 70.dp, maxHeight = 70.dp),
            shape = RoundedCornerShape(0.dp, 0.dp, 8.dp, 8.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One tab per enum entry, in declaration order. A tab counts as selected when it
                // equals selectedModule.
                EcgAnalysisModules.entries.forEach { module ->
                    val title = module.title
                    // The per-module lambda is remembered with the callback and module as keys, so
                    // the button receives the same instance across recompositions until either key
                    // changes.
                    val onClick = remember(onModuleChanged, module) { { onModuleChanged(module) } }
                    
                    AnalysisBarButton(
                        modifier = itemsModifier,
                        contentDescription = title,
                        title = title,
                        isSelected = selectedModule == module,
                        showTitle = !compactMode,
                        icon = { color -> module.Icon(Modifier.size(24.dp), color) },
                        onClick = onClick
                    )
                }
                // This weighted spacer and the one after the sampling-rate icon split the leftover
                // width equally. The time, patient and sampling-rate group therefore floats
                // between the tool buttons and the action buttons.
                Spacer(modifier = Modifier.weight(1f))
                AnalysisBarButton(
                    modifier = itemsModifier,
                    contentDescription = stringResource(Res.string.filters_text),
                    title = stringResource(Res.string.filters_text),
                    isSelected = false,
                    showTitle = !compactMode,
                    icon = { color -> gearIcon(color) },
                    onClick = onOpenConfigureFilterRequest
                )
                // The species-parameters button appears only when the experimental flag from
                // LocalAppFlags is set. Its accessibility label uses detection_text, while its
                // visible title uses species_params_text.
                if(LocalAppFlags.current.experimentalMode) {
                    AnalysisBarButton(
                        modifier = itemsModifier,
                        contentDescription = stringResource(Res.string.detection_text),
                        title = stringResource(Res.string.species_params_text),
                        isSelected = false,
                        showTitle = !compactMode,
                        icon = { color -> detectionIcon(color) },
                        onClick = onOpenSpeciesParamsRequest
                    )
                }
                // The electrode-inversion button carries a badge. When
                // hasElectrodeInversionCorrection is true, a 16.dp check mark animates in; when it
                // is false, the badge content is empty.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    contentDescription = stringResource(Res.string.correction),
                    title = stringResource(Res.string.correction_electrode_inversion),
                    isSelected = false,
                    showTitle = !compactMode,
                    icon = { color -> electrodeInversionIcon(color) },
                    onClick = onOpenElectrodeInversionCorrectionRequest,
                    badge = {
                        AnimatedContent(hasElectrodeInversionCorrection) { corrected ->
                            if(corrected) {
                                Icon(
                                    modifier = Modifier.size(16.dp),
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null
                                )
                            }
                        }
                    }
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The time column sits between two 4.dp spacers, so it never touches the
                // neighbouring buttons.
                timeTextColumn(timeViewState, time, timeCompactMode, defaultColor)
                Spacer(modifier = Modifier.width(4.dp))
                // Receives the same itemsModifier and compactMode as the tab buttons, so in
                // compact mode the patient entry collapses to a matching 40.dp icon button.
                PatientInformationBar(
                    modifier = itemsModifier,
                    compactMode = compactMode,
                    examInfosViewState = examInfosViewState,
                    onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                    defaultColor = defaultColor
                )
                // Example tooltip: with samplingFrequency 1000f, the icon is _1k and the text is
                // the sampling-rate label, ": ", the value formatted through toString(0), then
                // "Hz".
                if(samplingFrequencyIcon != null) {
                    InpTooltipView(
                        contentDescription = buildString {
                            append(stringResource(Res.string.sampling_rate))
                            append(": ")
                            append(samplingFrequency.toString(0))
                            append("Hz")
                        },
                    ) {
                        // The icon shrinks to 20.dp in compact mode so it fits beside the 40.dp
                        // buttons.
                        Icon(
                            modifier = Modifier.size(if(compactMode) 20.dp else 24.dp),
                            imageVector = samplingFrequencyIcon,
                            contentDescription = null,
                            tint = defaultColor
                        )
                    }

                }

                Spacer(modifier = Modifier.weight(1f))
                // This block and the next one use opposite conditions, so exactly one of them is
                // visible at any width: the overflow menu below 640.dp, and the inline theme and
                // PDF buttons at 640.dp and above.
                AnimatedVisibility(timeCompactMode) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Remembered with the state holder as its key, so the lambda that opens
                        // the menu is built once for this composition.
                        val onOpenMore = remember(isMoreOptionsVisible) { {isMoreOptionsVisible.value = true } }
                        IconButton (
                            onClick = onOpenMore
                        ) {
                            Icon(
                                modifier = Modifier.size(24.dp),
                                imageVector = Icons.Filled.MoreHoriz,
                                contentDescription = null,
                                tint = defaultColor
                            )
                            val onDismiss = remember(isMoreOptionsVisible) { {isMoreOptionsVisible.value = false } }
                            // The DropdownMenu is placed inside the IconButton content, so it
                            // anchors to the three-dot button.
                            DropdownMenu(
                                expanded = isMoreOptionsVisible.value,
                                onDismissRequest = onDismiss
                            ) {
                                // Each menu action first calls its callback and then closes the
                                // menu. Without the second step the menu would stay open after a
                                // choice.
                                val onToggleDark = remember(onToggleDarkThemeRequest, isMoreOptionsVisible) {
                                    {
                                        onToggleDarkThemeRequest()
                                        isMoreOptionsVisible.value = false
                                    }
                                }
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = if(isDarkMode) stringResource(Res.string.light_theme) else stringResource(Res.string.dark_theme),
                                            style = MaterialTheme.typography.bodyLarge,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    },
                                    onClick = onToggleDark,
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.BrightnessMedium,
                                            contentDescription = null,
                                            tint = defaultColor
                                        )
                                    }
                                )
                                // The PDF item still runs onGeneratePdfRequest while a PDF is
                                // being generated; only its leading icon changes, to a spinner.
                                val onGeneratePdf = remember(onGeneratePdfRequest, isMoreOptionsVisible) {
                                    {
                                        onGeneratePdfRequest()
                                        isMoreOptionsVisible.value = false
                                    }
                                }
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = stringResource(Res.string.generate_pdf),
                                            style = MaterialTheme.typography.bodyLarge,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    },
                                    onClick = onGeneratePdf,
                                    leadingIcon = {
                                        if(generatingPdf) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(24.dp),
                                                color = defaultColor
                                            )
                                        } else {
                                            Icon(
                                                modifier = Modifier.size(24.dp),
                                                painter = painterResource(Res.drawable.generate_pdf),
                                                contentDescription = null,
                                                tint = defaultColor
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
                // Wide layout: theme and PDF become ordinary bar buttons. The PDF button switches
                // to its in-progress title and indicator while generatingPdf is true.
                AnimatedVisibility(!timeCompactMode) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.Top,
                    ) {
                        AnalysisBarButton(
                            modifier = itemsModifier,
                            contentDescription = stringResource(Res.string.theme_text),
                            title = stringResource(Res.string.theme_text),
                            isSelected = false,
                            showTitle = !compactMode,
                            icon = {
                                Icon(
                                    modifier = Modifier.size(24.dp),
                                    imageVector = Icons.Filled.BrightnessMedium,
                                    contentDescription = null,
                                    tint = it
                                )
                            },
                            onClick = onToggleDarkThemeRequest
                        )
                        AnalysisBarButton(
                            modifier = itemsModifier,
                            contentDescription = stringResource(Res.string.generate_pdf),
                            inProgressTitle = stringResource(Res.string.generating_pdf),
                            title = stringResource(Res.string.generate_pdf),
                            isSelected = false,
                            showTitle = !compactMode,
                            showProgressIndicator = generatingPdf,
                            icon = {
                                Icon(
                                    painter = painterResource(Res.drawable.generate_pdf),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = it
                                )
                            },
                            onClick = onGeneratePdfRequest
                        )
                    }
                }
                
                
                
                // Clicks are ignored while a save is running. isSaving is a captured plain
                // Boolean, so it must be a remember key; otherwise the remembered lambda would
                // keep testing the value it first saw.
                val onSave = remember(isSaving, onSaveRequest) {{
                    if(!isSaving) {
                        onSaveRequest()
                    }
                }}
                // Shows the saving title and progress indicator while isSaving is true. The save
                // button is drawn in every layout, compact or not.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    contentDescription = stringResource(Res.string.save_text),
                    inProgressTitle = stringResource(Res.string.saving),
                    title = stringResource(Res.string.save_text),
                    isSelected = false,
                    showProgressIndicator = isSaving,
                    showTitle = !compactMode,
                    icon = { color -> saveIcon(color) },
                    onClick = onSave
                )
                // Exit uses the same guard as save, so the screen cannot be left while a save is
                // in progress.
                val onFinish = remember(isSaving, onFinishRequest) {{
                    if(!isSaving) {
                        onFinishRequest()
                    }
                }}
                AnalysisBarButton(
                    modifier = itemsModifier,
                    contentDescription = stringResource(Res.string.exit),
                    title = stringResource(Res.string.exit),
                    isSelected = false,
                    showTitle = !compactMode,
                    icon = { color -> finishIcon(color) },
                    onClick = onFinish
                )
            }
        }
    }
}

/**
 * Shows the patient either as a compact icon button or as a wider, clickable summary of name,
 * species and breed. Both forms call onOpenRecordInfoRequest.
 */
@Composable
private fun PatientInformationBar(
    modifier: Modifier,
    compactMode: Boolean,
    examInfosViewState: EcgRecordInfosViewState,
    onOpenRecordInfoRequest: () -> Unit,
    defaultColor: Color
) {
    // The open-exam-information text is used as the compact button's title and as the tooltip for
    // the wide summary.
    val contentDescription = stringResource(Res.string.open_exam_information)
    // Animates between the two forms whenever compactMode flips at the 1220.dp threshold.
    AnimatedContent(
        compactMode
    ) { isCompact ->
        val name = examInfosViewState.patientInfos.name.takeIf { it.isNotBlank() } ?: "-"
        // In the compact form, the patient name becomes the content description and the
        // open-exam-information text becomes the title.
        if(isCompact) {
            AnalysisBarButton(
                modifier = modifier,
                contentDescription = name,
                title = contentDescription,
                isSelected = false,
                showTitle = !compactMode,
                icon = { color -> patientInfoIcon(examInfosViewState, color) },
                onClick = onOpenRecordInfoRequest
            )
        } else {
            // The wide form passes the raw species and breed names, plus the species mapped by
            // toKnownSpecies, to PatientInfoView.
            InpTooltipView(
                contentDescription = contentDescription,
            ) {
                val species = examInfosViewState.patientInfos.species
                val breed = examInfosViewState.patientInfos.breed
                // clip comes before clickable so the click feedback stays inside the medium shape.
                // padding comes after, so the 4.dp margin is still part of the clickable area.
                PatientInfoView(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(MaterialTheme.shapes.medium)
                        .clickable(
                            onClick = onOpenRecordInfoRequest
                        )
                        .padding(4.dp),
                    icon = { color -> patientInfoIcon(examInfosViewState, color) },
                    text = name,
                    breed = breed?.name,
                    customSpeciesName = species?.name,
                    species = species?.toKnownSpecies(),
                    contentColor = defaultColor
                )
            }
        }
    }
}

/**
 * Shows the recording duration and the visible time window under a clock icon. In the time-compact
 * layout the texts are dropped and only the enlarged icon remains.
 */
@Composable
private fun timeTextColumn(
    timeViewState: EcgTimeViewState,
    time: String,
    timeCompactMode: Boolean,
    defaultColor: Color
) {
    // The tooltip always joins duration and window with a newline. Example: duration "00:30" with
    // window "[00:05 - 00:15]" gives two lines; with an empty window the second line is blank.
    val text = buildString {
        append(timeViewState.duration)
        append("\n")
        append(time)
    }
    InpTooltipView(
        contentDescription = text,
    ) {
        AnimatedContent(
            timeCompactMode
        ) { isCompact ->
            Column(
                modifier = Modifier.fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The icon grows from 20.dp to 24.dp in compact mode, because it is the only thing
                // shown there.
                Icon(
                    modifier = Modifier
                        .size(if(isCompact) 24.dp else 20.dp),
                    painter = painterResource(Res.drawable.clock),
                    contentDescription = stringResource(Res.string.clock_icon_description),
                    tint = defaultColor
                )
                if(!isCompact) {
                    Text(
                        text = timeViewState.duration,
                        color = defaultColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The window line animates in or out as both ends of the visible range become
                    // known or are lost.
                    AnimatedVisibility(time.isNotEmpty()) {
                        Text(
                            text = time,
                            color = defaultColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dialog listing patient data (gender, age, weight, owner) and exam data (establishment,
 * responsible person, date, comments, drugs) from one EcgRecordInfosViewState. The top bar only
 * asks for it to open through onOpenRecordInfoRequest.
 */
@Composable
fun AnalysisPatientInfoDialogView(
    modifier: Modifier = Modifier,
    recordInfosViewState: EcgRecordInfosViewState,
    onDismissRequest: () -> Unit
) {
    val info = recordInfosViewState.patientInfos
    // Builds the subtitle from the species and breed names, dropping null or blank ones and
    // joining the rest with " · ". Example: species "Canine" with a blank breed gives just
    // "Canine"; if both are missing, the subtitle is the empty string.
    val subtitle = listOfNotNull(
        info.species?.name?.takeIf { it.isNotBlank() },
        info.breed?.name?.takeIf { it.isNotBlank() }
    ).joinToString(" · ")

    InfoDialogScaffold(
        title = stringResource(Res.string.exam_info),
        onDismissRequest = onDismissRequest,
        modifier = modifier
    ) {
        // The header icon is picked from the patient's species with the same helper as the bar's
        // patient icon, so both show the same picture.
        InfoSection(title = stringResource(Res.string.patient_information)) {
            InfoPatientHeader(
                name = info.name,
                subtitle = subtitle,
                imageVector = getKnowableSpeciesIcon(info.species)
            )
            InfoRow(
                label = stringResource(Res.string.gender_text),
                value = info.gender,
                painter = painterResource(Res.drawable.gender_icon)
            )
            InfoRow(
                label = stringResource(Res.string.age_text),
                value = info.age,
                imageVector = Icons.Filled.Cake
            )
            InfoRow(
                label = stringResource(Res.string.weight_text),
                value = info.weight,
                imageVector = Icons.Filled.Balance
            )
            InfoRow(
                label = stringResource(Res.string.owner_text),
                value = info.ownerName,
                imageVector = Icons.Filled.Person,
            )
        }
        InfoSection(title = stringResource(Res.string.exam_info)) {
            InfoRow(
                label = stringResource(Res.string.establishment_text),
                value = recordInfosViewState.establishmentName,
                painter = painterResource(Res.drawable.medical_clinic)
            )
            InfoRow(
                label = stringResource(Res.string.responsible_text),
                value = recordInfosViewState.responsibleName,
                painter = painterResource(Res.drawable.veterinarian_icon)
            )
            InfoRow(
                label = stringResource(Res.string.date_of_exam),
                value = recordInfosViewState.examDateTime,
                imageVector = Icons.Filled.Timer
            )
            // The comments and drugs rows get placeholder strings, which InfoMultilineRow is given
            // for the case where these values are empty. Only the comments row adds 4.dp of top
            // padding.
            InfoMultilineRow(
                label = stringResource(Res.string.comments_text),
                value = recordInfosViewState.comments,
                imageVector = Icons.AutoMirrored.Filled.Comment,
                modifier = Modifier.padding(top = 4.dp),
                emptyPlaceholder = stringResource(Res.string.no_comments)
            )
            InfoMultilineRow(
                label = stringResource(Res.string.drugs),
                value = recordInfosViewState.drugs,
                imageVector = Icons.Filled.Medication,
                emptyPlaceholder = stringResource(Res.string.no_drugs)
            )
        }
    }
}

/**
 * Draws the species icon at 24.dp. The tint comes from whichever slot calls it, so the selected or
 * unselected colour is decided by AnalysisBarButton or PatientInfoView.
 */
@Composable
private fun patientInfoIcon(
    examInfosViewState: EcgRecordInfosViewState,
    color: Color
) {
    val knowableSpecies = examInfosViewState.patientInfos.species
    val icon = getKnowableSpeciesIcon(knowableSpecies)

    Icon(
        modifier = Modifier.size(24.dp),
        imageVector = icon,
        contentDescription = null,
        tint = color
    )
}

/**
 * The icon helpers below all draw at 24.dp with no content description, because each enclosing
 * button already supplies its own accessibility text.
 */
@Composable
private fun gearIcon(color: Color) {
    Icon(
        modifier = Modifier.size(24.dp),
        painter = painterResource(Res.drawable.settings_in_ui),
        contentDescription = null,
        tint = color
    )
}

/**
 * Uses a built-in Material vector. The other helpers load drawables from the generated resources.
 */
@Composable
private fun detectionIcon(color: Color) {
    Icon(
        modifier = Modifier.size(24.dp),
        imageVector = Icons.Default.Troubleshoot,
        contentDescription = null,
        tint = color
    )
}

@Composable
private fun electrodeInversionIcon(color: Color) {
    Icon(
        modifier = Modifier.size(24.dp),
        painter = painterResource(Res.drawable.electrode_correction),
        contentDescription = null,
        tint = color
    )
}

/**
 * The tint is passed in by the save button, so this icon follows its enabled and selected
 * colouring like every other bar item.
 */
@Composable
private fun saveIcon(color: Color) {
    Icon(
        modifier = Modifier.size(24.dp),
        painter = painterResource(Res.drawable.save),
        contentDescription = null,
        tint = color
    )
}

/**
 * Exit icon for the finish button. Its clicks reach onFinishRequest only while no save is running.
 */
@Composable
private fun finishIcon(color: Color) {
    Icon(
        modifier = Modifier.size(24.dp),
        painter = painterResource(Res.drawable.logout),
        contentDescription = null,
        tint = color
    )
}
