/*
 * Renders a multi-line medication box as a full-width, fixed-height lazy-list item, labelled from
 * a string resource, and hands every edit back to the caller.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.medication_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.CustomTextField

/**
 * It uses the same sizing as the comments box, a 120.dp height with maxLines 2 and singleLine
 * false, and null medication shows as empty text. ImeAction.Done gives the keyboard a done action
 * rather than a move to another field.
 */
@Composable
internal fun LazyItemScope.MedicationTextField(
    medication: String?,
    onMedicationChanged: (String) -> Unit
) =
    CustomTextField(
        modifier = Modifier.fillMaxWidth().height(120.dp),
        value = medication ?: "",
        valueLabel = stringResource(Res.string.medication_text),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        maxLines = 2,
        singleLine = false,
        onValueChanged = { newMedication -> onMedicationChanged(newMedication) }
    )
