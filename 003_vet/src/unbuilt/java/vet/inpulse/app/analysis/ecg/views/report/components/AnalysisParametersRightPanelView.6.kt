/*
 * Private composables that draw the small controls inside parameter rows; they keep no state and
 * act only through the callbacks passed in. The clear icon reports a cleared value as an empty
 * string, not null, so callers see a blank suggestion rather than a missing one. The delete icon's
 * description comes from a string resource shown by the tooltip around it.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.EcgReportParameter

// Small pieces used by the suggested and selected other parameter rows: the clear icon,
// the unit label, the title text and the delete icon inside a tooltip.

@Composable
private fun suggestedParameterClearIcon(
    onSuggestedParameterChanged: (String?) -> Unit
) {
    // Clipping before sizing and before the click handler bounds both the 18dp hit area and its
    // ripple to the circle.
    val clearModifier = Modifier
        .clip(CircleShape)
        .size(18.dp)
    Icon(
        modifier = clearModifier.clickable(
            onClick = remember(onSuggestedParameterChanged) {
                {
                    // Sends "" even though the parameter type allows null, so a cleared field is
                    // never reported as null from here.
                    onSuggestedParameterChanged("")
                }
            }
        ),
        imageVector = Icons.Default.Clear,
        contentDescription = null
    )
}

@Composable
private fun suggestedParameterUnitText(unitText: String) {
    // Blank or whitespace-only units emit nothing at all, so no empty label takes up space in the
    // row.
    if (unitText.isNotBlank()) {
        Text(
            text = unitText,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun selectedOtherParameterTitle(
    labelHeight: Dp,
    parameter: EcgReportParameter
) {
    // Equal min and max pin the height to labelHeight (16.dp gives exactly 16.dp); with one line
    // and an ellipsis, long titles cannot grow the row.
    Text(
        modifier = Modifier.heightIn(
            min = labelHeight,
            max = labelHeight
        ),
        text = parameter.getTitle(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun selectedOtherParameterRemoveTooltip(
    onRemoveOtherParameterRequest: () -> Unit
) {
    InpTooltipView(
        description = stringResource(Res.string.delete_icon_description)
    ) {
        // The icon carries no description of its own; the wrapping tooltip provides the localized
        // delete text.
        Icon(
            modifier = Modifier.clip(CircleShape)
                .size(18.dp)
                .clickable(
                    onClick = onRemoveOtherParameterRequest
                ),
            imageVector = Icons.Default.Delete,
            contentDescription = null
        )
    }
}

@Composable
private fun selectedOtherParameterUnitText(unitText: String) {
    // Works the same way as the suggested-row unit label: nothing is drawn when the unit text is
    // blank.
    if (unitText.isNotBlank()) {
        Text(
            text = unitText,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
