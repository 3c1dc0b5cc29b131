package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.light_theme
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.PatientInfoView

@Composable
private fun patientInfoViewIcon(
        examInfosViewState: EcgRecordInfosViewState,
        color: Color,
)
    {
    // The icon is chosen from a species value that may be null. The resolution is left to
    // getKnowableSpeciesIcon.
    val icon = examInfosViewState.patientInfos.species.getKnowableSpeciesIcon()
    // The icon is decorative, so it has no content description. Its size is fixed at 24dp to match
    // the other bar icons.
    Icon(
        modifier = Modifier.size(24.dp),
        imageVector = icon,
        tint = color,
        contentDescription = null
        )
    }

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
    // A blank or whitespace-only name shows as "-", so the button label and the info view never
    // render empty.
    val patientName = examInfosViewState.patientInfos.name.takeIf { it.isNotBlank() } ?: "-"

    // The compact layout turns the patient info into a bar button. The full layout shows the
    // detailed clickable info view.
    if (isInCompactMode)
        {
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
            enabled = !compactMode.value
            )
        }
    else
        {
        InpTooltipView(tooltipText = recordNameText) {
            // The species icon is hidden here. Breed and species may be null and are passed
            // through as null names.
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
 * Builds the items of the "more options" dropdown. Each item closes the menu after forwarding its
 * request.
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
    // The label names the theme the user would switch to: "light" while dark is active, and the
    // reverse.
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
                // Runs the toggle, then closes the menu by writing false to the shared visibility
                // state. The lambda is remembered against both keys, so it is rebuilt only when
                // the callback or the state holder changes.
                onToggleDarkThemeRequest(); isMoreOptionsVisible.value = false
                }
            },
        leadingIcon = {
            Icon(imageVector = Icons.Default.BrightnessMedium, contentDescription = null, tint = defaultColor)
            },
        )

    DropdownMenuItem(
        text = {
            Text(stringResource(Res.string.generate_pdf))
            },
        onClick = remember(onGeneratePdfRequest, isMoreOptionsVisible) {
            {
                // Closes the menu straight after the request, without waiting for generation.
                // Progress is shown only through the leading icon on later compositions while
                // isGeneratingPdf is true.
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
