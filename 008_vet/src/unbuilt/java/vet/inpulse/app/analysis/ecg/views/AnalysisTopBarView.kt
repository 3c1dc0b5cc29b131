/*
 * Renders the top bar of the ECG analysis screen and a dialog with the patient and exam details,
 * using Jetpack Compose. AnalysisTopBarView measures its own width, turns that width into two
 * compact-layout flags and a size modifier for its items, picks an icon for the sampling
 * frequency, and passes all of this to TopBarCardContent along with the caller's callbacks.
 * AnalysisPatientInfoDialogView opens a Dialog with a shared scroll state and scrollbar adapter
 * and hands the record state to PatientInfoDialogContent. DialogInfoText draws one icon, label and
 * value row. DialogPatientInfoView and DialogRecordInfosView stack these rows and show "-" in
 * place of most blank or missing values.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined._1k
import androidx.compose.material.icons.outlined._2k
import androidx.compose.material.icons.outlined._4k
import androidx.compose.material.icons.outlined._8k
import androidx.compose.material.icons.outlined._8kPlus
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.age_text
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.clock_icon_description
import zalnenex.app.generated.resources.date_of_exam
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.exam_info
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.gender_text
import zalnenex.app.generated.resources.medical_clinic
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.open_exam_information
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.patient_information
import zalnenex.app.generated.resources.responsible_text
import zalnenex.app.generated.resources.species_text
import zalnenex.app.generated.resources.unknown_species
import zalnenex.app.generated.resources.weight_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.LocalIsDarkTheme

/**
 * Holds no data of its own; every user action goes back through a callback. The only local state
 * is the more-options flag and the measured bar width, and everything else is derived from the
 * parameters on each composition.
 */
@Composable
fun AnalysisTopBarView(
    modifier: Modifier = Modifier,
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
    onToggleDarkThemeRequest: () -> Unit,
) {
    // Read once from the theme and passed down, so the time and patient items are drawn with the
    // same tint.
    val defaultColor: Color = MaterialTheme.colorScheme.onSurfaceVariant
    // Kept with rememberSaveable, so the value is restored after configuration changes. It starts
    // as false and is passed down as a plain value.
    var isMoreOptionsVisible: Boolean by rememberSaveable { mutableStateOf(false) }
    val isDarkMode: Boolean = LocalIsDarkTheme.current
    // Built only when both bounds are non-null; for example, bounds 1 and 5 give "[1 - 5]". If
    // either bound is null, the text is the empty string.
    val timeText: String = if (timeViewState.initialShowingTime != null && timeViewState.finalShowingTime != null) {
        "[" + timeViewState.initialShowingTime + " - " + timeViewState.finalShowingTime + "]"
    } else ""
    // Measured bar width, used to switch the items to their compact layouts
    var topBarWidth: Dp by remember { mutableStateOf(0.dp) }
    // Keyed on topBarWidth, so the derived state is rebuilt whenever the width changes. A width of
    // 1000dp gives compactMode true and timeCompactMode false; a width of 600dp makes both true.
    val compactMode: Boolean by remember(topBarWidth) {
        derivedStateOf { topBarWidth < 1220.dp }
    }
    val timeCompactMode: Boolean by remember(topBarWidth) {
        derivedStateOf { topBarWidth < 640.dp }
    }
    // In compact mode each item is a 40dp square. Otherwise it fills the bar's height and is 85dp
    // wide.
    val itemsModifier: Modifier by remember(compactMode) {
        derivedStateOf {
            if (compactMode) Modifier.size(40.dp)
            else Modifier.fillMaxHeight().width(85.dp)
        }
    }
    // The branches are checked from top to bottom and the first match wins. For example, 4000f
    // fails 15200 and 7600 but passes 3800, giving _4k; 20000f gives _8kPlus. Anything below 950f
    // gives null.
    val samplingFrequencyIcon = when {
        samplingFrequency >= 15200f -> Icons.Outlined._8kPlus
        samplingFrequency >= 7600f -> Icons.Outlined._8k
        samplingFrequency >= 3800f -> Icons.Outlined._4k
        samplingFrequency >= 1900f -> Icons.Outlined._2k
        samplingFrequency >= 950f -> Icons.Outlined._1k
        else -> null
    }
    // maxWidth is only known inside BoxWithConstraints, so the width is written back into state
    // here. The flags above were computed from the previous value, starting at 0dp, which makes
    // the first pass compact. The write then triggers a recomposition that uses the measured
    // width.
    BoxWithConstraints(modifier = modifier) {
        topBarWidth = maxWidth
        // Setting minHeight and maxHeight to the same value pins the card at exactly 70dp tall.
        // Only the bottom corners are rounded.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .requiredSizeIn(minHeight = 70.dp, maxHeight = 70.dp),
            shape = RoundedCornerShape(
                bottomStart = 8.dp, bottomEnd = 8.dp,
                topStart = 0.dp, topEnd = 0.dp
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            // Receives every derived value and callback; this composable adds no layout of its own
            // around it.
            TopBarCardContent(
                onOpenConfigureFilterRequest = onOpenConfigureFilterRequest,
                onOpenElectrodeInversionCorrectionRequest = onOpenElectrodeInversionCorrectionRequest,
                samplingFrequencyIcon = samplingFrequencyIcon,
                onSaveRequest = onSaveRequest,
                onFinishRequest = onFinishRequest,
                selectedModule = selectedModule,
                onModuleChanged = onModuleChanged,
                itemsModifier = itemsModifier,
                compactMode = compactMode,
                hasElectrodeInversionCorrection = hasElectrodeInversionCorrection,
                timeViewState = timeViewState,
                timeText = timeText,
                timeCompactMode = timeCompactMode,
                defaultColor = defaultColor,
                examInfosViewState = examInfosViewState,
                onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                samplingFrequency = samplingFrequency,
                isMoreOptionsVisible = isMoreOptionsVisible,
                onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                onGeneratePdfRequest = onGeneratePdfRequest,
                isDarkMode = isDarkMode,
                generatingPdf = generatingPdf,
            )
        }
    }
}

/**
 * Shows the patient and exam details in a Dialog. Dismissal is left entirely to the caller through
 * onDismissRequest.
 */
@Composable
fun AnalysisPatientInfoDialogView(
    modifier: Modifier = Modifier,
    recordInfosViewState: EcgRecordInfosViewState,
    onDismissRequest: () -> Unit,
) {
    // A single ScrollState is shared by the content and the scrollbar adapter, so the scrollbar
    // follows the content's scroll position.
    val scrollState: ScrollState = rememberScrollState()
    val rememberAdapterScroll: InpVerticalScrollBar = inpRememberScrollbarAdapter(scrollState)
    var compactMode: Boolean by remember { mutableStateOf(false) }
    val iconsSize: Dp = 24.dp
    // Keyed on recordInfosViewState, so passing a new state object rebuilds the derived patient
    // info.
    val patientInfos: EcgRecordInfosViewState.PatientInfosViewState by remember(recordInfosViewState) {
        derivedStateOf { recordInfosViewState.patientInfos }
    }
    // onDismissRequest serves as the Dialog's own dismiss handler and is also passed into the
    // content.
    Dialog(onDismissRequest) {
        BoxWithConstraints {
            PatientInfoDialogContent(
                modifier = modifier,
                compactMode = compactMode,
                onDismissRequest = onDismissRequest,
                scrollState = scrollState,
                rememberAdapterScroll = rememberAdapterScroll,
                recordInfosViewState = recordInfosViewState,
                iconsSize = iconsSize,
                patientInfos = patientInfos,
            )
        }
    }
}

/**
 * Shows the time range of the displayed section. Its tooltip puts the duration and the range on
 * separate lines; for example, a duration of "10s" with "[1 - 5]" gives "10s\n[1 - 5]". With an
 * empty timeText the tooltip ends in a newline.
 */
@Composable
private fun TopBarTimeInfoView(
    timeViewState: EcgTimeViewState,
    timeText: String,
    timeCompactMode: Boolean,
    defaultColor: Color,
) {
    InpTooltipView(
        tooltip = timeViewState.duration + "\n" + timeText,
    ) {
        // Animates the change whenever timeCompactMode flips as the bar is resized.
        AnimatedContent(targetState = timeCompactMode) { compactMode ->
            TimeInfoContent(
                defaultColor = defaultColor,
                timeViewState = timeViewState,
                timeText = timeText,
            )
        }
    }
}

/**
 * Chooses between two forms of the patient entry. In compact mode it is a bar button; otherwise it
 * is a tooltip-wrapped view. Both forms call onOpenRecordInfoRequest.
 */
@Composable
private fun TopBarPatientInfoView(
    compactMode: Boolean,
    examInfosViewState: EcgRecordInfosViewState,
    onOpenRecordInfoRequest: () -> Unit,
    itemsModifier: Modifier,
    defaultColor: Color,
) {
    // Resolved outside AnimatedContent, so the same string serves as the button's content
    // description and as the tooltip text.
    val contentDescription: String = stringResource(Res.string.open_exam_information)
    AnimatedContent(targetState = compactMode) { isInCompactMode: Boolean ->
        val name: String = examInfosViewState.patientInfos.name
        // A blank or whitespace-only name such as "  " is shown as "-".
        val text: String = name.ifBlank { "-" }
        if (isInCompactMode) {
            AnalysisBarButton(
                modifier = itemsModifier,
                stickerText = text,
                contentDescription = contentDescription,
                showStickerText = !compactMode,
                stickerContent = { PatientInfoButtonContent(examInfosViewState = examInfosViewState) },
                onClickAction = onOpenRecordInfoRequest,
            )
        } else {
            InpTooltipView(tooltip = contentDescription) {
                PatientInfoTooltipContent(
                    onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                    examInfosViewState = examInfosViewState,
                    text = text,
                    defaultColor = defaultColor,
                )
            }
        }
    }
}

/**
 * Draws the patient's species icon at 24dp with the given tint. The null content description marks
 * it as decorative for accessibility services.
 */
@Composable
private fun TopBarPatientInfoIcon(examInfosViewState: EcgRecordInfosViewState, color: Color) {
    val knowableSpeciesIcon: ImageVector =
        getKnowableSpeciesIcon(examInfosViewState.patientInfos.species)
    Icon(
        imageVector = knowableSpeciesIcon,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color,
    )
}

/**
 * Lays out one row: an optional icon, an optional "label:" text, then the value. The value takes
 * the remaining width through weight(1f). A null or blank label hides the label; for example,
 * label "Age" with text "3" shows "Age:" followed by "3", 4dp apart.
 */
@Composable
private fun DialogInfoText(
    text: String,
    label: String?,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    icon: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        // The target state is whether a label is present, so a label that appears or disappears is
        // animated rather than switched instantly.
        AnimatedContent(targetState = !label.isNullOrBlank()) { isLabelNotBlank ->
            if (isLabelNotBlank) {
                Text(
                    text = "$label:",
                    style = style,
                )
            }
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = style,
        )
    }
}

/**
 * Draws a title row, then a row with the species icon beside the name, species and breed, then
 * gender, age, weight and owner rows, each with its own icon. All icons share iconsSize.
 */
@Composable
private fun DialogPatientInfoView(
    patientInfos: EcgRecordInfosViewState.PatientInfosViewState,
    iconsSize: Dp,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        DialogInfoText(
            text = stringResource(Res.string.patient_information),
            label = null,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null species falls back to the unknown_species drawable; any other species uses
            // getKnowableSpeciesIcon.
            AnimatedContent(targetState = patientInfos.species) { species ->
                if (species != null) {
                    Icon(
                        imageVector = getKnowableSpeciesIcon(patientInfos.species),
                        contentDescription = null,
                        modifier = Modifier.size(iconsSize),
                    )
                } else Icon(
                    imageVector = vectorResource(Res.drawable.unknown_species),
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                DialogInfoText(
                    text = patientInfos.name.ifBlank { "-" },
                    label = stringResource(Res.string.name_text),
                )
                // A null species or breed is shown as "-", not as an empty text.
                DialogInfoText(
                    text = patientInfos.species?.name ?: "-",
                    label = stringResource(Res.string.species_text),
                )
                DialogInfoText(
                    text = patientInfos.breed?.name ?: "-",
                    label = stringResource(Res.string.breed_text),
                )
            }
        }
        // Unlike the other rows, gender is shown without the "-" fallback, so a blank gender
        // leaves the value text empty after its label.
        DialogInfoText(
            text = patientInfos.gender,
            label = stringResource(Res.string.gender_text),
            icon = {
                Icon(
                    painter = painterResource(Res.drawable.gender_icon),
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
        )

        DialogInfoText(
            text = patientInfos.age.ifBlank { "-" },
            label = stringResource(Res.string.age_text),
            icon = {
                Icon(
                    imageVector = Icons.Default.Cake,
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
        )

        DialogInfoText(
            text = patientInfos.weight.ifBlank { "-" },
            label = stringResource(Res.string.weight_text),
            icon = {
                Icon(
                    imageVector = Icons.Default.Balance,
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
        )
        DialogInfoText(
            text = patientInfos.ownerName.ifBlank { "-" },
            label = stringResource(Res.string.owner_text),
            icon = {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
        )
    }
}

/**
 * Draws the exam block: a title row, then establishment, responsible person and exam date rows.
 * Each value is replaced by "-" when blank.
 */
@Composable
private fun DialogRecordInfosView(
    recordInfosViewState: EcgRecordInfosViewState,
    iconsSize: Dp,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        DialogInfoText(
            text = stringResource(Res.string.exam_info),
            label = null,
            style = MaterialTheme.typography.titleMedium,
        )
        DialogInfoText(
            text = recordInfosViewState.establishmentName.ifBlank { "-" },
            label = stringResource(Res.string.establishment_text),
            icon = {
                Icon(
                    painter = painterResource(Res.drawable.medical_clinic),
                    contentDescription = null,
                    modifier = Modifier.size(iconsSize),
                )
            }
        )
        DialogInfoText(
            text = recordInfosViewState.responsibleName.ifBlank { "-" },
            label = stringResource(Res.string.responsible_text),
            icon = { ResponsibleNameIcon() }
        )
        // This is the only icon in either block that carries a content description; all the others
        // pass null.
        DialogInfoText(
            text = recordInfosViewState.examDateTime.ifBlank { "-" },
            label = stringResource(Res.string.date_of_exam),
            icon = {
                Icon(
                    imageVector = Icons.Default.Timer,
                    contentDescription = stringResource(Res.string.clock_icon_description),
                    modifier = Modifier.size(iconsSize),
                )
            },
        )
    }
}
