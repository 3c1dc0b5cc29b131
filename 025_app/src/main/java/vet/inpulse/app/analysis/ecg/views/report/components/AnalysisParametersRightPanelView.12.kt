package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.EcgReportParameter

// Row for an "other" parameter the user selected: a text field whose label is the
// parameter title, with the unit as suffix and a delete icon as trailing icon.
@Composable
private fun SelectedOtherParameterViewItem(
    modifier: Modifier,
    parameter: EcgReportParameter,
    textFieldColors: TextFieldColors,
    onOtherParameterChanged: (EcgReportParameter) -> Unit,
    onRemoveOtherParameterRequest: () -> Unit,
) {
    // Label is clamped to a single line of labelSmall text
    val labelHeight = with(LocalDensity.current) {
        // Converts the style's sp line height to dp so the label gets a fixed height of exactly
        // one line, whatever the title length.
        MaterialTheme.typography.labelSmall.lineHeight.toDp()
    }

    // Recomputed only when the parameter changes; a missing reference or a missing unit both
    // become an empty string, so the suffix check below has no null to handle.
    val unitText = remember(parameter) {
        parameter.reference?.unit.orEmpty()
    }

    // Stateless field: the shown value is always parameter.value, and each edit goes out as a copy
    // with only value replaced, so the caller must feed the new parameter back or typing is lost.
    TextField(
        value = parameter.value,
        onValueChange = { onOtherParameterChanged(parameter.copy(value = it)) },
        modifier = modifier,
        label = {
            Text(
                text = parameter.getTitle(),
                modifier = Modifier.heightIn(labelHeight, labelHeight),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        },
        suffix = {
            if (unitText.isNotBlank()) {
                // Blank or missing units draw no suffix at all rather than an empty text slot.
                Text(
                    text = unitText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        trailingIcon = {
            InpTooltipView(
                text = stringResource(Res.string.delete_icon_description)
            ) {
                // The tooltip carries the description, so the icon's own contentDescription stays
                // null; the clip comes before clickable so the ripple is circular.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier
                        .clip(CircleShape)
                        .size(18.dp)
                        .clickable(onClick = onRemoveOtherParameterRequest)
                )
            }
        },
        colors = textFieldColors,
    )
}
