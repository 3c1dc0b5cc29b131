/*
 * Shows two multi-line text fields for the medication and observation notes of an anesthetic
 * record, in a vertically scrolling column with a scrollbar laid over its right edge. The view
 * keeps no text state of its own. Each field shows the string passed in, with null shown as empty,
 * and sends every edit to its callback. The caller must store the new value and recompose for
 * typed text to appear.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.medication_text
import zalnenex.app.generated.resources.observations_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun AnestheticRecordPostView(
    modifier: Modifier = Modifier,
    medicationDescription: String?,
    observationsDescription: String?,
    onMedicationDescriptionChanged: (String) -> Unit,
    onObservationsDescriptionChanged: (String) -> Unit
) {
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // The adapter is built from the same scroll state the Column scrolls, so the scrollbar tracks
    // and drives that column.
    val adapter = inpRememberScrollbarAdapter(scrollState)
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // The caller's modifier goes on the Column, not the outer Box. The end padding equals the
        // scrollbar thickness, which keeps the fields clear of the scrollbar drawn over that edge.
        // It comes before verticalScroll, so it stays outside the scrolled content.
        Column(
            modifier = modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .verticalScroll(scrollState)
                // Tapping outside the fields clears the focus
                .pointerInput(Unit) {
                    // Because the pointerInput key is Unit, this detector starts once and is not
                    // restarted when the view recomposes.
                    detectTapGestures(
                        onTap = { focusManager.clearFocus() }
                    )
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The fixed 120 dp height and maxLines of 2 hold both fields at the same size, however
            // long the text.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                value = medicationDescription ?: "",
                label = stringResource(resource = Res.string.medication_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Next
                ),
                maxLines = 2,
                singleLine = false,
                onValueChangeRequest = { onMedicationDescriptionChanged(it) }
            )
            // The first field asks for a Next keyboard action and this last one asks for Done.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                value = observationsDescription ?: "",
                label = stringResource(resource = Res.string.observations_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                maxLines = 2,
                singleLine = false,
                onValueChangeRequest = { onObservationsDescriptionChanged(it) }
            )
        }
        // Declared after the Column, so it draws on top of it, pinned to the vertical centre of
        // the Box's end edge.
        InpScrollbarView(
            adapter = adapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

@Preview
@Composable
fun AnestheticRecordPostViewPreview() {
    MaterialTheme {
        // Both values are null, so the fields show empty. The callbacks do nothing, so typing in
        // the preview leaves the text unchanged.
        AnestheticRecordPostView(
            medicationDescription = null,
            observationsDescription = null,
            onMedicationDescriptionChanged = { },
            onObservationsDescriptionChanged = { }
        )
    }
}
