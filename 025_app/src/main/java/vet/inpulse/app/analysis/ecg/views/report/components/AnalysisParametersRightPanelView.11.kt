package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_text_field_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport

/**
 * Shows one suggested ECG report parameter as an editor. T_POLARITY and T_SYMMETRY get a dropdown
 * over their enum entries, and every other type gets a decimal text field. Every edit reports a
 * string upward: an enum ordinal for the dropdowns, the raw text for the field, and "" when
 * cleared.
 */
@Composable
fun SuggestedParameterViewItem(
    modifier: Modifier,
    parameterType: EcgReportParameterType,
    value: String,
    unit: String,
    scale: Dp,
    color: Long,
    textFieldColors: TextFieldColors,
    onSuggestedParameterChanged: (String) -> Unit,
) {
    // The label and field height follow the scale with a fixed 10dp margin. For example, a scale
    // of 30dp gives 40dp.
    val labelHeight = scale + 10.dp
    val contentColor = Color(color)

    when (parameterType) {
        EcgReportParameterType.T_POLARITY -> {
            val annotTPolarity = parameterType.getAnnotation()
            // Keyed on value, so the lookup reruns only when the stored string changes.
            val currentPolarity = remember(value) {
                // A blank value falls back to NORMAL's name, while picking an item sends back an
                // ordinal string. valueFromOrdinal therefore receives either a name or an ordinal
                // depending on the source.
                annotTPolarity.valueFromOrdinal(value.ifBlank { TPolarityEcgReport.NORMAL.name })
            }
            // The dropdown width is five times the scale, matching the text field in the other
            // branch.
            val genericListModifier =
                Modifier.width(scale * 5)
            val genericListLabelModifier =
                Modifier.heightIn(labelHeight, labelHeight).padding(bottom = 0.dp, start = 4.dp)

            InpTooltipView(
                tooltipText = "annotation: " + currentPolarity.annotation,
            ) {
                GenericListDropdownMenu(
                    modifier = genericListModifier,
                    labelModifier = genericListLabelModifier,
                    contentColor = contentColor,
                    selectedItem = currentPolarity,
                    items = TPolarityEcgReport.entries,
                    itemTitle = { it.getTitle().text },
                    onItemSelected = { onSuggestedParameterChanged(it.ordinal.toString()) },
                )
            }
        }

        EcgReportParameterType.T_SYMMETRY -> {
            val annotTSymmetry = parameterType.getAnnotation()
            val symmetryOrdinal = value.toIntOrNull()
            // An unparsable value or NOT_CHECKED is shown as ASYMMETRY. Nothing is reported upward
            // until the user picks an item, so the caller's value stays as it was.
            val displayedValue = if (symmetryOrdinal == null || symmetryOrdinal == TSymmetryEcgReport.NOT_CHECKED.ordinal) {
                TSymmetryEcgReport.ASYMMETRY.ordinal.toString()
            } else {
                symmetryOrdinal.toString()
            }
            // Keyed on the normalized string, so an unparsable value and NOT_CHECKED share one
            // cached lookup.
            val currentSymmetry = remember(displayedValue) {
                annotTSymmetry.valueFromOrdinal(displayedValue)
            }
            val genericListModifier = Modifier.width(scale * 5)
            val genericListLabelModifier = Modifier.heightIn(labelHeight, labelHeight)
                .padding(start = 4.dp, bottom = 0.dp)
            InpTooltipView(
                tooltipText = "annotation: " + currentSymmetry.annotation,
            ) {
                GenericListDropdownMenu(
                    modifier = genericListModifier,
                    labelModifier = genericListLabelModifier,
                    contentColor = contentColor,
                    selectedItem = currentSymmetry,
                    items = TSymmetryEcgReport.entries,
                    itemTitle = { it.getTitle().text },
                    onItemSelected = { onSuggestedParameterChanged(it.ordinal.toString()) },
                )
            }
        }

        else -> {
            // The fixed height and width are appended after the caller's modifier, so they take
            // effect alongside it.
            val finalModifier =
                Modifier.height(labelHeight).width(scale * 5)

            OutlinedTextField(
                modifier = modifier.then(finalModifier),
                value = value,
                onValueChange = onSuggestedParameterChanged,
                trailingIcon = {
                    if (value.isNotBlank()) {
                        InpTooltipView(
                            tooltipText = stringResource(Res.string.clear_text_field_icon_description),
                        ) {
                            // contentDescription is null here because the surrounding tooltip
                            // already carries the clear description.
                            Icon(
                                modifier = Modifier.clip(CircleShape).size(18.dp).clickable {
                                    // Clearing reports an empty string instead of a number, so the
                                    // caller has to treat "" as "no value".
                                    onSuggestedParameterChanged("")
                                },
                                imageVector = Icons.Default.Clear,
                                contentDescription = null,
                            )
                        }
                    }
                },
                leadingIcon = {
                    if (unit.isNotBlank()) {
                        // The unit is shown as a leading label, and nothing is drawn when it is
                        // blank.
                        Text(
                            text = unit,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                singleLine = true,
                placeholder = {
                    Text(
                        modifier = Modifier.heightIn(labelHeight, labelHeight),
                        text = parameterType.getTitle(),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                isError = parameterType.isWithinValidRange(value).not(),
                colors = textFieldColors,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = MaterialTheme.shapes.small,
                textStyle = TextStyle.Default.copy(
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    color = contentColor.makeReadable(),
                ),
            )
        }
    }
}
