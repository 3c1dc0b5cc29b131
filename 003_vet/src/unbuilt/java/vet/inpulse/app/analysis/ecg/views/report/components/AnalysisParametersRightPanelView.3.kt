/*
 * Builds the right-hand panel of the ECG report screen: an automated-parameters summary, two chip
 * sections for suggested and other parameters, and comment and conclusion text fields, with three
 * dialogs drawn over them. Comment and conclusion text is read through delegates made from the
 * shared report state, and every edit, removal or sample request goes back to the caller through
 * the lambda parameters, each called with true as its flag. Local remembered flags open and close
 * the dialogs and draw focus borders, so they only change this view. A private helper draws one
 * chosen "other" parameter as a fixed-height editable field with a unit suffix and a remove
 * button.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType

/**
 * Draws one selected parameter as a single-line outlined field. Every keystroke goes straight to
 * onOtherParameterChanged without local buffering, so the caller must send back the new parameter
 * value or the text will not change. The trailing button only asks for removal through
 * onRemoveOtherParameterRequest. A blank value, including one made only of spaces, puts the field
 * in its error style.
 */
@Composable
private fun SelectedOtherParameterViewItem(
    modifier: Modifier,
    parameter: EcgReportParameter,
    textFieldColors: TextFieldColors,
    onOtherParameterChanged: (String) -> Unit,
    onRemoveOtherParameterRequest: () -> Unit,
) {

    // The type is looked up from the parameter. When the lookup or its unit is null the suffix
    // falls back to an empty string, so a suffix Text is still drawn, just with no characters.
    val parameterType = getEcgReportParameterType(parameter)
    val unitText = parameterType?.unit ?: ""
    // The same value is used as both the min and max height, so the field stays exactly 72dp tall
    // whatever its label or text size.
    val fieldHeight = 72.dp
    val labelHeight = 18.dp

    // The caller's modifier is applied first, and the fixed height and the small-shape clip are
    // chained after it with then.
    OutlinedTextField(
        modifier = modifier
            .then(
                Modifier
                    .heightIn(
                        min = fieldHeight,
                        max = fieldHeight
                    )
                    .clip(MaterialTheme.shapes.extraSmall)
            ),
        value = parameter.value,
        onValueChange = onOtherParameterChanged,
        isError = parameter.value.isBlank(),
        label = {
            SelectedOtherParameterLabel(
                labelHeight = labelHeight,
                parameter = parameter,
            )
        },
        colors = textFieldColors,
        singleLine = true,
        maxLines = 1,
        trailingIcon = {
            SelectedOtherParameterRemoveButton(onRemoveOtherParameterRequest = onRemoveOtherParameterRequest)
        },
        textStyle = MaterialTheme.typography.labelSmall,
        suffix = {
            Text(text = unitText)
        },
    )
}

/**
 * These fixed lists are the parameters offered as chips by the suggested and other sections below,
 * and they are built once when the file is loaded.
 */
val sampleSuggestedReportParameters = listOf(
    EcgReportParameter.ThirdDegreeHeartBlockParam(),
    EcgReportParameter.AtropineTestParam(),
)
/**
 * The first two entries use default constructors. The third is a custom control parameter given a
 * label and unit but an empty value, and a blank value would show as an error if it were drawn by
 * the item view above.
 */
val sampleOtherReportParameters = listOf(
    EcgReportParameter.BradycardiaParam(),
    EcgReportParameter.TachycardiaParam(),
    EcgReportParameter.CustomControlParam(
        label = "Размах",
        value = "",
        unit = "юю"
    )
)

/**
 * Needs the report content state, a mutable report model for the text fields, and a flag that
 * makes both text fields read-only when false. Each change callback takes the edited value or
 * parameter type and a Boolean, and every call made here passes true.
 */
@Composable
internal fun AnalysisParametersRightPanelView(
    modifier: Modifier = Modifier,
    uiState: EcgReportUiState.Content,
    report: MutableState<ReportUiModel>,
    canUpdateState: Boolean,
    biChannelEcgImage: ImageBitmap,
    onConclusionChange: (String, Boolean) -> Unit,
    onCommentChange: (String, Boolean) -> Unit,
    createSampleReport: (EcgReportParameterType, Boolean) -> Unit,
    removeSuggestedParameterFromReport: (EcgReportParameterType, Boolean) -> Unit,
    updateSuggestedParameter: (EcgReportParameterType, String, Boolean) -> Unit,
    addOtherParameterToReport: (EcgReportParameterType, Boolean) -> Unit,
    removeOtherParameterFromReport: (EcgReportParameterType, Boolean) -> Unit,
    updateOtherParameter: (EcgReportParameterType, String, Boolean) -> Unit,
) {
    // Remembered flags survive recomposition but reset when the composable leaves the composition.
    // Each dialog flag is set true by a button in its section and set false again by that dialog's
    // dismiss handler.
    var showSuggestedParametersInfoDialog by remember { mutableStateOf(false) }
    var showOtherParametersInfoDialog by remember { mutableStateOf(false) }
    var shorAddCustomParameterDialog by remember { mutableStateOf(false) }
    // Both lists are typed as read-only State and start empty. This function only hands them to
    // the chip sections as their selected-parameter delegates.
    val selectedSuggestedParameters by remember<State<List<EcgReportParameter>>> { mutableStateOf(emptyList()) }
    val selectedOthersParameters by remember<State<List<EcgReportParameter>>> { mutableStateOf(emptyList()) }
    // Each focus callback copies the field's focus state into these flags, which then switch that
    // field's focus border on or off.
    var isCommentsWithFocus by remember { mutableStateOf(false) }
    var isConclusionWithFocus by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    )
    {
        // Only the Content branch draws anything. Any other state leaves the Box empty.
        when (uiState) {
            is EcgReportUiState.Content -> {
                // The column scrolls vertically and spreads its children with SpaceEvenly.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.SpaceEvenly,
                ) {

                    // One modifier is shared by the two chip sections and the two text fields. Its
                    // weight(1f) gives each of those four children an equal share of the column's
                    // spare height, and animateContentSize animates their size changes.
                    val insertReportFieldModifier = Modifier
                        .fillMaxHeight()
                        .animateContentSize()
                        .weight(1f)

                    //Автоматические параметры
                    AutomatedParametersSectionView(
                        modifier = Modifier
                            .animateContentSize()
                            .heightIn(max = 108.dp)
                            .fillMaxWidth()
                            .padding(all = 8.dp),
                        parametersValues = uiState.biParameterValues
                    )

                    //Рекомендуемые параметры
                    SelectableChipParameterSection(
                        modifier = insertReportFieldModifier,
                        titleResource = R.string.reports_reporting_auto_parms,
                        sampleParameters = sampleSuggestedReportParameters,
                        selectedParametersDelegate = selectedSuggestedParameters,
                        onParamChipDeselected = { parameterType ->
                            removeSuggestedParameterFromReport(parameterType, true)
                        },
                        showInfoDialog = showSuggestedParametersInfoDialog,
                        onInfoButtonClick = {
                            showSuggestedParametersInfoDialog = true
                        }
                    )

                    //Другие параметры
                    SelectableChipParameterSection(
                        modifier = insertReportFieldModifier,
                        titleResource = R.string.reports_reporting_other_parms,
                        sampleParameters = sampleOtherReportParameters,
                        selectedParametersDelegate = selectedOthersParameters,
                        onParamChipDeselected = { parameterType ->
                            removeOtherParameterFromReport(parameterType, true)
                        },
                        showInfoDialog = showOtherParametersInfoDialog,
                        onInfoButtonClick = {
                            showOtherParametersInfoDialog = true
                        },
                        onAddCustomParameterRequest = {
                            shorAddCustomParameterDialog = true
                        }
                    )

                    //Комментарии
                    InsertReportField(
                        modifier = insertReportFieldModifier,
                        readOnly = canUpdateState.not(),
                        hint = R.string.reports_reporting_comment,
                        valueDelegate = report.createDelegate { ::comment },
                        valueRestoreDelegate = selectedChannelReportRestoreMap.createDelegate { comment },
                        showFocusableBorder = isCommentsWithFocus,
                        onValueChanged = { updatedComment ->
                            onCommentChange(updatedComment, true)
                        },
                        onFocusChanged = { focusState -> isCommentsWithFocus = focusState.isFocused },
                        fillMaxHeight = true
                    )

                    //Заключение
                    InsertReportField(
                        modifier = insertReportFieldModifier,
                        readOnly = canUpdateState.not(),
                        hint = R.string.reports_reporting_final_ecg,
                        valueDelegate = report.createDelegate { ::conclusion },
                        valueRestoreDelegate = selectedChannelReportRestoreMap.createDelegate { conclusion },
                        showFocusableBorder = isConclusionWithFocus,
                        onValueChanged = { updatedConclusion ->
                            onConclusionChange(updatedConclusion, true)
                        },
                        onFocusChanged = { focusState -> isConclusionWithFocus = focusState.isFocused },
                        fillMaxHeight = true
                    )
                }
                // The dialogs sit in the Box after the Column, so they are composed on top of the
                // panel only while their flag is true. Dismissing a dialog clears its flag, and
                // the info button can then open it again.
                if (showSuggestedParametersInfoDialog) {
                    AutoParametersInfoDialog(
                        onDismissRequest = { showSuggestedParametersInfoDialog = false },
                    )
                }

                // This dialog works like the one above but is opened by the info button of the
                // other-parameters section.
                if (showOtherParametersInfoDialog) {
                    OtherParametersInfoDialog(
                        onDismissRequest = { showOtherParametersInfoDialog = false },
                    )
                }

                // This flag is set by the other-parameters section's add-custom request and
                // cleared by the dialog's dismiss handler.
                if (shorAddCustomParameterDialog) {
                    AddCustomParameterDialog(
                        onDismissRequest = { shorAddCustomParameterDialog = false },
                        onAddCustomParameter = { customParameterType ->

                        }
                    )
                }
            }

            else -> Unit
        }
    }
}
