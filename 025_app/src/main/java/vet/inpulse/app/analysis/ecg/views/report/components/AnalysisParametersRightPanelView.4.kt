package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.custom
import zalnenex.app.generated.resources.morphological
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.core.models.model.EcgReportParameter

@Composable
private fun SelectedOtherParameterViewItem(
    modifier: Modifier,
    parameter: EcgReportParameter,
    textFieldColors: TextFieldColors,
    onOtherParameterChanged: (String) -> Unit,
    onRemoveOtherParameterRequest: () -> Unit
) {
    val parameterType = parameter.getEcgReportParameterType()
    // A parameter with no known type has no unit, so the suffix shows an empty string rather than
    // being left out.
    val unitText = parameterType?.unit ?: ""
    val itemHeight = 24.dp * 3
    val labelHeight = itemHeight / 4
    // Height is pinned by equal min and max, so the field never grows with its content; the label
    // gets a quarter of it, 72dp / 4 = 18dp.
    OutlinedTextField(
        value = parameter.value,
        onValueChange = onOtherParameterChanged,
        modifier = modifier.heightIn(min = itemHeight, max = itemHeight)
            .clip(MaterialTheme.shapes.extraSmall),
        textStyle = MaterialTheme.typography.labelSmall,
        label = {
            Text(
                text = parameter.getEcgReportParameterType()?.analysisParameter ?: parameter.parameterId,
                modifier = Modifier.heightIn(max = labelHeight),
                style = MaterialTheme.typography.labelSmall
            )
        },
        trailingIcon = {
            IconButton(
                onRemoveOtherParameterRequest,
                content = {
                    Icon(
                        Icons.Filled.RemoveCircleOutline,
                        null,
                        Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error.copy(alpha = 0.3f),
                    )
                }
            )
        },
        suffix = {
            Text(
                text = unitText,
                style = MaterialTheme.typography.labelSmall
            )
        },
        singleLine = true,
        colors = textFieldColors,
        isError = parameter.value.isBlank()
    )
}

private fun commentsFocusChanged(
    isCommentsWithFocus: MutableState<Boolean>,
    it: FocusState
) {
    // hasFocus is true when this node or any child holds focus, not only the node itself.
    isCommentsWithFocus.value = it.hasFocus
}

private fun conclusionFocusChanged(
    isConclusionWithFocus: MutableState<Boolean>, it: FocusState
) {
    isConclusionWithFocus.value = it.hasFocus
}

@Composable
private fun SuggestedParametersInfoButton(showSuggestedParametersInfoDialog: MutableState<Boolean>) {
    // The click lambda is remembered, so recomposition reuses the same instance; it captures the
    // state holder, not its value, so later writes still reach the current state.
    IconButton(remember { { showSuggestedParametersInfoDialog.value = true } }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

// Reads the animated scale of the panel's highlight.
private fun scaleValue(scale: MutableState<Float>): Float = scale.value

// Reads the animated color of the panel's highlight.
private fun colorValue(color: MutableState<Color>): Color = color.value

@Composable
private fun OtherParametersInfoButton(showOtherParametersInfoDialog: MutableState<Boolean>) {
    // Same remembered lambda as the suggested-parameters button, without the 16dp size so the icon
    // keeps its default size.
    IconButton(remember { { showOtherParametersInfoDialog.value = true } }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
private fun OtherParametersTableButton(onClick: () -> Unit) {
    // The click handler is passed through unremembered, so callers should keep it stable to avoid
    // extra recomposition.
    DefaultButton(
        onClick,
        text = stringResource(Res.string.morphological),
        Icons.AutoMirrored.Filled.PlaylistAdd
    )
}

@Composable
private fun CustomParameterButton(shorAddCustomParameterDialog: MutableState<Boolean>) {
    DefaultButton(
        remember { { shorAddCustomParameterDialog.value = true } },
        text = stringResource(Res.string.custom),
        Icons.AutoMirrored.Filled.PlaylistAdd
    )
}
