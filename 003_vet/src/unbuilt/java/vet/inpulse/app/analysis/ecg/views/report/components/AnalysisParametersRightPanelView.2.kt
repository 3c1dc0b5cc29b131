/*
 * Renders one editable ECG report parameter and picks its layout from the parameter type. T
 * polarity and T symmetry get a tap-to-cycle selector drawn inside an outlined-field decoration,
 * and the chosen enum entry's name is reported through the callback. Every other type gets a
 * free-text outlined field with an icon label, a unit suffix and a plus button. The value is never
 * stored here: the code reads the current string and emits a new one, so the display changes only
 * after the caller passes the new value back in.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.WarningColorsStyle
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport

// Lays out one suggested parameter as either a plain outlined text field or a row
// with a polarity or symmetry selector.
@Composable
private fun SuggestedParameterViewItem(
    modifier: Modifier,
    parameterType: EcgReportParameterType,
    value: String,
    unit: String,
    scale: Float,
    color: Color,
    textFieldColors: TextFieldColors,
    onSuggestedParameterChanged: (String) -> Unit,
) {
    // These two flags decide the branch, and a type equal to neither goes to the plain text field
    // at the end.
    val isTPolarityParameter = parameterType == OtherEcgReportParameterType.T_POLARITY
    val isTSymmetryParameter = parameterType == OtherEcgReportParameterType.T_SYMMETRY

    // Both layouts pin their height with heightIn using the same minimum and maximum, so the
    // content is exactly 72 dp tall and each label row exactly 18 dp.
    val defaultHeight = 72.dp
    val labelHeight = 18.dp

    if (isTPolarityParameter || isTSymmetryParameter) {
        val otherParametersStyle = Modifier
        // Padding comes before the fixed height, so the selector row takes 8 + 72 = 80 dp in
        // layout; scale is applied last, so it changes only how the row is drawn, not the space it
        // takes.
        Row(
            modifier = modifier
                .padding(top = 8.dp)
                .heightIn(defaultHeight, defaultHeight)
                .scale(scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // One interaction source is remembered for the row and handed to whichever decoration
            // box is shown, since the type equals at most one of the two values.
            val interactionSource = remember { MutableInteractionSource() }
            // Both modifiers build on the bare Modifier in otherParametersStyle: the selector
            // fills the width at a fixed 32 dp, and the label takes the enclosing Row's remaining
            // weight at a fixed 18 dp.
            val genericListModifier = otherParametersStyle
                .fillMaxWidth()
                .heightIn(32.dp, 32.dp)
            val genericListLabelModifier = otherParametersStyle
                .weight(1f)
                .heightIn(labelHeight, labelHeight)

            if (isTPolarityParameter) {
                // Values that match no entry name fall back to NOT_SELECTED
                val matchingTPolarity = TPolarityEcgReport.entries.firstOrNull { it.name == value }
                // The match compares the string with entry names exactly, so only a value spelled
                // as an entry name reaches parseOrNull. Anything else, an empty string included,
                // is parsed as "NOT_SELECTED", and if that also yields null, NOT_SELECTED is used
                // directly.
                val selectedTPolarity = TPolarityEcgReport.parseOrNull(matchingTPolarity?.name ?: "NOT_SELECTED")
                    ?: TPolarityEcgReport.NOT_SELECTED
                // NOT_SELECTED counts as an error, which switches both the box's error state and
                // the text color to the warning style.
                val isError = selectedTPolarity == TPolarityEcgReport.NOT_SELECTED
                val textColor = if (isError) {
                    WarningColorsStyle.current.warning
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                // The decoration box gets a fixed non-empty value so it lays out as a filled
                // field; what the user sees is the list item passed as innerTextField, not that
                // string.
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        TPolarityListItem(
                            modifier = genericListModifier,
                            labelModifier = genericListLabelModifier,
                            onClick = {
                                // Cycles to the next entry, wrapping to the first
                                val values = TPolarityEcgReport.entries
                                var index = values.indexOfFirst {
                                    it == selectedTPolarity
                                }
                                if (index + 1 <= values.lastIndex) {
                                    // Worked example: with lastIndex 3, a tap on the entry at
                                    // index 1 emits the entry at index 2. The order in which the
                                    // user steps through values is the enum's declaration order.
                                    index++
                                } else {
                                    // A tap on the last entry wraps to index 0. The emitted name
                                    // has the same form that the exact-name match above looks for,
                                    // so on the next recomposition that entry is shown as
                                    // selected.
                                    index = 0
                                }
                                onSuggestedParameterChanged(values[index].name)
                            },
                            textColor = textColor,
                            tPolarity = selectedTPolarity,
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = isError,
                    label = {
                        Text(
                            text = "T Polarity",
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    colors = textFieldColors,
                )
            }
            if (isTSymmetryParameter) {
                // Unlike polarity, the raw value goes straight to parseOrNull, so which strings
                // select an entry here is decided by parseOrNull alone, and a null result becomes
                // NOT_SELECTED.
                val selectedTSymmetry = TSymmetryEcgReport.parseOrNull(value)
                    ?: TSymmetryEcgReport.NOT_SELECTED
                // Same rule as polarity: NOT_SELECTED marks the box as an error and colors the
                // text with the warning color.
                val isError = selectedTSymmetry == TSymmetryEcgReport.NOT_SELECTED
                val textColor = if (isError) {
                    WarningColorsStyle.current.warning
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        TSymmetryListItem(
                            modifier = genericListModifier,
                            labelModifier = genericListLabelModifier,
                            onClick = {
                                // Cycles to the next entry, wrapping to the first
                                val values = TSymmetryEcgReport.entries
                                var index = values.indexOfFirst {
                                    it == selectedTSymmetry
                                }
                                if (index + 1 <= values.lastIndex) {
                                    // Same wrap-around step as polarity: the last index goes back
                                    // to 0, any other index moves to the next one, and the caller
                                    // receives the entry's name.
                                    index++
                                } else {
                                    index = 0
                                }
                                onSuggestedParameterChanged(values[index].name)
                            },
                            textColor = textColor,
                            tSymmetry = selectedTSymmetry,
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = isError,
                    label = {
                        Text(
                            text = "T Symmetry",
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    colors = textFieldColors,
                )
            }
        }
        // Returning here keeps the generic text field below from also being composed for the two T
        // parameters.
        return
    }

    // Keystrokes go to the callback unfiltered, so the caller decides what counts as a valid
    // number. The field shows an error only when the value is empty or whitespace, and clip comes
    // before background so the fill follows the extra-small shape.
    OutlinedTextField(
        value = value,
        onValueChange = onSuggestedParameterChanged,
        modifier = modifier
            .heightIn(defaultHeight, defaultHeight)
            .clip(MaterialTheme.shapes.extraSmall)
            .background(color)
            .scale(scale),
        singleLine = true,
        maxLines = 1,
        textStyle = MaterialTheme.typography.labelSmall,
        label = {
            Row(
                modifier = Modifier.heightIn(labelHeight, labelHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and label text both come from the parameter type's own remembered icon
                // and label; the icon is drawn at 75% inside a 24 dp slot.
                Icon(
                    modifier = Modifier
                        .width(24.dp)
                        .height(labelHeight)
                        .scale(0.75f),
                    imageVector = parameterType.rememberIconVector(),
                    contentDescription = "info",
                )
                // The 2 dp start padding separates the label from the icon, and a long label is
                // cut to one line with an ellipsis.
                Text(
                    modifier = Modifier.padding(start = 2.dp),
                    text = parameterType.rememberLabel(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        trailingIcon = {
            Button(
                modifier = Modifier
                    .width(40.dp)
                    .height(16.dp)
                    .scale(0.8f),
                onClick = {
                    val floatValue = value.toFloatOrNull() ?: return@Button
                    onSuggestedParameterChanged((floatValue + 1f).toString())
                },
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.outline
                )
            ) {
                // The plus button adds 1 when the value parses as a Float and emits
                // Float.toString, so "7" becomes "8.0" and "3.5" becomes "4.5"; a blank or
                // non-numeric value makes the click do nothing.
                Icon(
                    modifier = Modifier
                        .width(16.dp)
                        .height(16.dp),
                    imageVector = Icons.Filled.Add,
                    contentDescription = "plus",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        isError = value.isBlank(),
        suffix = {
            Text(
                text = unit,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        colors = textFieldColors,
    )
}
