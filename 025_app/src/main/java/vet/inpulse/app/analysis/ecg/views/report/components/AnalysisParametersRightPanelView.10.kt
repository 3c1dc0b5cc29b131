package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_field_in_separate_window
import zalnenex.app.generated.resources.open_phrase_bank
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.title
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Accessors for the text field state of the add-custom-parameter dialog.
private fun readNewOtherParameterName(
    newOtherParameterName: MutableState<String>,
): String {
    // These go through .value so reads inside composition are tracked and writes trigger
    // recomposition of the readers.
    return newOtherParameterName.value
}

private fun writeNewOtherParameterName(
    newOtherParameterName: MutableState<String>,
    value: String,
) {
    newOtherParameterName.value = value
}

private fun readNewOtherParameterValue(
    newOtherParameterValue: MutableState<String>,
): String {
    return newOtherParameterValue.value
}

private fun writeNewOtherParameterValue(
    newOtherParameterValue: MutableState<String>,
    value: String,
) {
    newOtherParameterValue.value = value
}

@Composable
private fun AddCustomParameterDialogSurface(
    shorAddCustomParameterDialog: MutableState<Boolean>,
    onAddCustomParameterRequest: (String) -> Unit,
    newOtherParameterName: MutableState<String>,
    newOtherParameterValue: MutableState<String>,
) {
    Surface(shape = MaterialTheme.shapes.medium) {
        // Both text fields are passed as MutableState, so the dialog body writes the typed name
        // and value straight into state owned by the caller.
        AnalysisParametersRightPanelViewLambda37_0(
            shorAddCustomParameterDialog,
            onAddCustomParameterRequest,
            newOtherParameterName,
            newOtherParameterValue,
        )
    }
}

@Composable
private fun DetachFieldButton(
    onDetachPhraseBankTextField: () -> Unit,
) {
    TextButton(
        onClick = onDetachPhraseBankTextField,
    ) {
        // Both icon buttons pass a null content description; the surrounding tooltip carries the
        // only label.
        Icon(Icons.AutoMirrored.Filled.Launch, null, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun OpenPhraseBankButton(
    onOpenPhraseBankRequest: () -> Unit,
) {
    TextButton(
        onClick = onOpenPhraseBankRequest,
    ) {
        Icon(Icons.Default.MenuBook, null, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun PhraseBankActionsColumn(
    onDetachPhraseBankTextField: () -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
        // Detaching a field into its own window is only offered on desktop
        if (NativePlatform.current is KotlinPlatform.Desktop) {
            InpTooltipView(
                tooltipText = stringResource(Res.string.open_field_in_separate_window),
                content = { DetachFieldButton(onDetachPhraseBankTextField) },
            )
        }
        InpTooltipView(
            tooltipText = stringResource(Res.string.open_phrase_bank),
            content = { OpenPhraseBankButton(onOpenPhraseBankRequest) },
        )
    }
}

@Composable
private fun polarityTitle(
    it: TPolarityEcgReport,
): String {
    // Composable because the title text is resolved as a resource at composition time; it cannot
    // be called from a plain click handler.
    return it.title.text
}

private fun onPolaritySelected(
    onSuggestedParameterChanged: (String) -> Unit,
    it: TPolarityEcgReport,
) {
    // Passes the enum constant name, not the localized title shown to the user, so the stored
    // value stays the same across languages.
    onSuggestedParameterChanged(it.name)
}

private fun onSymmetrySelected(
    onSuggestedParameterChanged: (String) -> Unit,
    it: TSymmetryEcgReport,
) {
    // Uses toString() here, while polarity uses name, so the string sent for a symmetry choice
    // follows whatever toString() returns for TSymmetryEcgReport rather than the constant name.
    onSuggestedParameterChanged(it.toString())
}
