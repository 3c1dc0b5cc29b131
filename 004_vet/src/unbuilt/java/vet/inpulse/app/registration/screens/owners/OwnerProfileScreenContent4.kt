/*
 * Builds the action row of the owner profile top bar. It has an animated slot, filled by
 * OwnerProfileScreenContent41 with the delete-dialog state, followed by a save icon button. The
 * save button's handler wraps the view model, and its enabled flag is derived from the changes and
 * validation states.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileValidationState
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileViewModel

class `OwnerProfileScreenContent4`(
    private val viewModel: OwnerProfileViewModel,
    private val isPersisted: State<Boolean>,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>,
    private val validation: State<OwnerProfileValidationState>
) {
    @Composable
    public fun RowScope.`invoke`() {
        // AnimatedContent animates between old and new content whenever the value derived from
        // isPersisted changes. For example, going from false to true brings in the delete button.
        AnimatedContent(targetState = OwnerProfileScreen.`Content$lambda$9`(isPersisted), content = { persisted ->
                with(OwnerProfileScreenContent41(confirmExamDeleteDialog)) { invoke(persisted) }
        })
        val modifier = Modifier.testTag(tag =
                "topBarStateOwnerProfileSaveChangesIconTestTag")
        val model = viewModel
        // Keyed only on the view model, so the save handler is rebuilt just when the view model
        // instance changes.
        val onSave = remember<() -> Unit>(model) {
            `OwnerProfileScreen$Content$4$2$1`(model)
        }
        // Saving is only possible when there are valid, unsaved changes
        val enabled = OwnerProfileScreen.`Content$lambda$10`(hasChanges) &&
                OwnerProfileScreen.`Content$lambda$6`(validation).isValid()
        // enabled is recomputed on each recomposition from the two State reads, so a change in
        // either value re-enables or disables the button.
        IconButton(onClick = onSave, modifier =
                modifier, enabled = enabled, content =
                `ComposableSingletons$OwnerProfileScreenKt`.`lambda$-1457762962`)
    }
}
