package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport

// Draws one suggested ECG parameter as either a text field or, for T polarity and T symmetry,
// a row holding a choice field.
@Composable
private fun SuggestedParameterViewItem(
    modifier: Modifier,
    parameterType: EcgReportParameterType,
    value: String,
    unit: String,
    scale: Float,
    color: Color,
    textFieldColors: TextFieldColors,
    onSuggestedParameterChanged: (String) -> Unit
) {
    val isTPolarity = parameterType == OtherEcgReportParameterType.T_POLARITY
    val isTSymmetry = parameterType == OtherEcgReportParameterType.T_SYMMETRY
    // Both branches use this fixed height, so choice rows and text fields line up in the panel.
    val itemHeight = 72.dp
    val labelHeight = 18.dp
    // T polarity and T symmetry take enum names, not free text, so they get a clickable list
    // instead of a text field.
    if (isTPolarity || isTSymmetry) {
        Row(
            modifier = modifier
                .padding(top = 8.dp)
                .heightIn(itemHeight, itemHeight)
                .scale(scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // One interaction source, kept across recompositions, serves whichever decoration box
            // is drawn; only one of the two branches runs for a given parameter type.
            val interactionSource = remember { MutableInteractionSource() }
            val genericListModifier = Modifier
                .fillMaxWidth()
                .heightIn(32.dp, 32.dp)
            // weight is taken from the enclosing Row scope, so this modifier only works inside
            // that Row.
            val genericListLabelModifier = Modifier
                .weight(1F)
                .heightIn(labelHeight, labelHeight)
            if (isTPolarity) {
                // The value is first matched against the enum names, so any unknown or empty
                // string falls back to NOT_SELECTED before parsing.
                val tPolarity = TPolarityEcgReport
                    .entries
                    .firstOrNull { it.name == value }
                    ?.name ?: TPolarityEcgReport.NOT_SELECTED.name
                // parseOrNull still gets a fallback here, so a name it rejects also ends as
                // NOT_SELECTED rather than null.
                val tPolarityEcgReport = TPolarityEcgReport
                    .parseOrNull(tPolarity)
                    ?: TPolarityEcgReport.NOT_SELECTED
                // NOT_SELECTED counts as an error, so an unset or unreadable polarity shows the
                // warning color and error state.
                val tPolarityIsError = tPolarityEcgReport == TPolarityEcgReport.NOT_SELECTED
                val tPolarityColor = if (tPolarityIsError) warningColorsStyle.current.warning else MaterialTheme.colorScheme.onSurface
                // The decoration box needs a non-empty value so its label sits in the raised
                // position above the list instead of over it.
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        AnalysisParametersRightPanelViewItemList(
                            modifier = genericListModifier,
                            modifierLabel = genericListLabelModifier,
                            color = tPolarityColor,
                            enumLabel = tPolarityEcgReport.label(),
                            onClick = { onSuggestedParameterChanged(TPolarityEcgReport.POSITIVE.name) }
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = tPolarityIsError,
                    label = { Text(text = "+") },
                    colors = textFieldColors
                )
            }
            if (isTSymmetry) {
                // Unlike polarity, symmetry relies on parseOrNull alone, with NOT_SELECTED
                // covering a null result.
                val tSymmetryEcgReport = TSymmetryEcgReport
                    .parseOrNull(value)
                    ?: TSymmetryEcgReport.NOT_SELECTED
                val tSymmetryIsError = tSymmetryEcgReport == TSymmetryEcgReport.NOT_SELECTED
                val tSymmetryColor = if (tSymmetryIsError) warningColorsStyle.current.warning else MaterialTheme.colorScheme.onSurface
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        AnalysisParametersRightPanelViewItemList(
                            modifier = genericListModifier,
                            modifierLabel = genericListLabelModifier,
                            color = tSymmetryColor,
                            enumLabel = tSymmetryEcgReport.label(),
                            onClick = { onSuggestedParameterChanged(TSymmetryEcgReport.SYMMETRICAL.name) }
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = tSymmetryIsError,
                    label = { Text(text = "S") },
                    colors = textFieldColors
                )
            }
        }
    } else {
        // Free-text parameters send every edit straight to the callback; the field keeps no local
        // state.
        OutlinedTextField(
            value = value,
            onValueChange = onSuggestedParameterChanged,
            modifier = modifier
                .heightIn(itemHeight, itemHeight)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(color)
                .scale(scale),
            textStyle = MaterialTheme.typography.labelSmall,
            label = { Text(text = parameterType.label(), modifier = Modifier.heightIn(labelHeight, labelHeight)) },
            trailingIcon = {
                if (value.isNotBlank()) {
                    // Clearing sends an empty string, which makes the field blank and so marks it
                    // as an error.
                    IconButton(onClick = { onSuggestedParameterChanged("") }) {
                        // The clear button appears only while the value is not blank, so there is
                        // nothing to clear on an empty field.
                        Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear")
                    }
                }
            },
            suffix = { Text(text = unit) },
            isError = value.isBlank(),
            singleLine = true,
            maxLines = 1,
            colors = textFieldColors
        )
    }
}
