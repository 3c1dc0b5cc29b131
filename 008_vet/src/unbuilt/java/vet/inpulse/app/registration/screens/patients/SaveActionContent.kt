/*
 * Supplies the row of action icons for the patient profile screen. A delete icon slides in only
 * once the patient is persisted, and its click raises the delete-confirmation flag. A save icon
 * calls the view model's save and is enabled only with unsaved changes and valid input.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import vet.inpulse.app.registration.viewModels.patients.PatientProfileValidationState
import vet.inpulse.app.registration.viewModels.patients.PatientProfileViewModel

private class SaveActionContent(
    private val viewModel: PatientProfileViewModel,
    private val isPersisted: State<Boolean>,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>,
    private val validation: State<PatientProfileValidationState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Bringing RowScope into scope selects the row-specific AnimatedVisibility overload.
        with(scope) {
            // Reading isPersisted.value here recomposes the row when persistence changes.
            AnimatedVisibility(visible = isPersisted.value) {
                IconButton(
                    onClick = { confirmExamDeleteDialog.value = true },
                    content = deleteIcon,
                )
            }
            IconButton(
                onClick = { viewModel.save() },
                enabled = hasChanges.value && validation.value.isValid,
                content = saveIcon,
                modifier = Modifier.testTag("patientProfileSaveTestTag")
            )
        }
    }
}
