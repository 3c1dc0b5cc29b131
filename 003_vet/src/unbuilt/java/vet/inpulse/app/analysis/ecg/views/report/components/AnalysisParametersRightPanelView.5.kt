/*
 * Builds the right-hand panel of the ECG report, where the user edits parameters, comments and
 * conclusion, and supplies small composables for the suggested-parameter rows. The main composable
 * keeps a saveable dialog flag plus a draft name and value for a custom parameter, and only the
 * local functions change them. Every user action leaves through the callbacks that are passed in.
 * The private dropdowns and the clear button report changes as a plain String through
 * onSuggestedParameterChanged, so the caller turns that text back into a parameter value.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_text_field_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport

/**
 * The parameter data is owned by the caller and arrives through the arguments, while edits go back
 * out through the on...Request and on...Changed callbacks.
 */
@Composable
fun AnalysisParametersRightPanelView(
    modifier: Modifier = Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: Map<EcgReportParameterType, EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,
    matchPhrases: List<String>,
    laudistName: String?,
    shouldShowLaudist: Boolean,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onParameterChanged: (EcgReportParameterType, String) -> Unit,
    onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    onRemoveParameterRequest: (EcgReportParameterType) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onOpenFixedWindow: () -> Unit
) {
    // rememberSaveable keeps this flag across recomposition and restored saved state, so the
    // dialog state is not lost when the screen is recreated.
    var shorAddCustomParameterDialog by rememberSaveable { mutableStateOf(false) }

    // Only clears shorAddCustomParameterDialog, and leaves the draft name and value as they were.
    @Composable
    fun CloseDialogIconButton() {
        IconButton(
            onClick = {
                shorAddCustomParameterDialog = false
            },
            content = {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null, // decorative element
                    modifier = Modifier,
                    tint = MaterialTheme.colorScheme.error
                )
            }
        )
    }

    // These drafts hold the custom parameter's text until addOtherParameterAction submits them;
    // nothing in the shown code checks them, so blank strings are passed on too.
    var newOtherParameterName by rememberSaveable { mutableStateOf("") }
    var newOtherParameterValue by rememberSaveable { mutableStateOf("") }

    fun onNewOtherParameterNameChanged(name: String) {
        newOtherParameterName = name
    }

    // Wraps the current drafts in a V1.Custom, hands it to the caller, then clears the flag. The
    // drafts are not reset, so the same text is still there the next time.
    fun addOtherParameterAction() {
        onAddCustomParameterRequest(
            EcgReportParameter.V1.Custom(
                newOtherParameterName,
                newOtherParameterValue
            )
        )
        shorAddCustomParameterDialog = false
    }

    fun onNewOtherParameterValueChanged(value: String) {
        newOtherParameterValue = value
    }
}

/**
 * Lists every TPolarityEcgReport entry and reports the chosen one by its enum name, for example an
 * entry named X is sent as "X".
 */
@Composable
private fun PolarityDropdown(
    genericListModifier: Modifier,
    genericListLabelModifier: Modifier,
    contentColor: Color,
    polarity: TPolarityEcgReport,
    onSuggestedParameterChanged: (String) -> Unit
) {
    GenericListDropdownMenu(
        modifier = genericListModifier,
        labelModifier = genericListLabelModifier,
        contentColor = contentColor,
        item = polarity,
        items = TPolarityEcgReport.entries,
        label = { it.getTitle().text },
        onItemClick = { item ->
            onSuggestedParameterChanged(item.name)
        }
    )
}

/**
 * Works like PolarityDropdown, except it sends item.toString(), which for an enum is its name
 * unless TSymmetryEcgReport overrides it.
 */
@Composable
private fun SymmetryDropdown(
    genericListModifier: Modifier,
    genericListLabelModifier: Modifier,
    tPolarityColor: Color,
    symmetry: TSymmetryEcgReport,
    onSuggestedParameterChanged: (String) -> Unit
) {
    GenericListDropdownMenu(
        modifier = genericListModifier,
        labelModifier = genericListLabelModifier,
        contentColor = tPolarityColor,
        item = symmetry,
        items = TSymmetryEcgReport.entries,
        label = { it.getTitle().text },
        onItemClick = { item ->
            onSuggestedParameterChanged(item.toString())
        }
    )
}

@Composable
private fun SuggestedParameterLabel(labelHeight: Dp, parameterType: EcgReportParameterType) {
    // Passing labelHeight as both min and max fixes the label's height, and the text is cut to one
    // ellipsized line so rows stay aligned.
    Text(
        parameterType.getTitle(),
        modifier = Modifier.heightIn(labelHeight, labelHeight),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

// Shown only while the field has text
@Composable
private fun ClearValueTooltip(value: String, onSuggestedParameterChanged: (String) -> Unit) {
    // isNotBlank also hides the button when the value is only whitespace, for example " ".
    if (value.isNotBlank()) {
        InpTooltipView(
            label = stringResource(Res.string.clear_text_field_icon_description),
            content = {
                IconButton(onClick = { onSuggestedParameterChanged("") }) {
                    Icon(imageVector = Icons.Filled.Clear, contentDescription = null)
                }
            }
        )
    }
}
