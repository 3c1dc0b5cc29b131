/*
 * Adds two actions to a row: a delete action that animates in and out with the persisted flag, and
 * a save button. The save button is enabled only when the changes flag and the validation state's
 * isValid are both true. Both click handlers are objects built from the view model. Flags are read
 * through State delegates inside Content, so this composition recomposes when any of them changes.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.save
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileValidationState
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

/**
 * Holds State objects rather than plain values, so the current values are read on each composition
 * instead of being captured once at construction.
 */
class MonitorDrugInfusionProfileScreenContent4(
    private val viewModel: MonitorDrugInfusionProfileViewModel,
    private val isPersistedDelegate: State<Boolean>,
    private val hasChangesDelegate: State<Boolean>,
    private val validationDelegate: State<MonitorDrugInfusionProfileValidationState>
) {

    @Composable
    fun RowScope.Content() {

        // Only shown once the infusion has been persisted
        AnimatedVisibility(
            isPersistedDelegate.value,
            content = {
                with(
                    MonitorDrugInfusionProfileScreenContent41(
                        viewModel = viewModel
                    )
                ) {
                    // Inside the with block this resolves to the delegate's
                    // AnimatedVisibilityScope extension. AnimatedVisibility's content lambda
                    // supplies that receiver.
                    Content()
                }
            }
        )

        // The save handler is remembered per view model instance. It survives recompositions and
        // is rebuilt only when a different view model is passed.
        val onClick = remember(viewModel) {
            MonitorDrugInfusionProfileScreenContent421(
                viewModel = viewModel
            )
        }
        // Enabled only with unsaved changes and a valid form
        IconButton(
            enabled = hasChangesDelegate.value && validationDelegate.value.isValid,
            onClick = onClick
        ){
            // With enabled false the click is ignored, so the form cannot be saved while it is
            // unchanged or invalid.
            Icon(
                imageVector = Icons.Rounded.Save,
                contentDescription = stringResource(Res.string.save)
            )
        }
    }
}
