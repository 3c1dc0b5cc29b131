/*
 * Renders the actions of the profile top app bar. An animated slot switches on whether the
 * establishment is persisted, and a save check button follows it. The delete flag, view model and
 * the has-changes and validation states are all passed in by the caller. This means the delete
 * flow and the save enablement react to the caller's shared state, not to state owned here.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileValidationState
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

class EstablishmentProfileScreenContent4(
    private val viewModel: EstablishmentProfileViewModel,
    private val isPersisted: State<Boolean>,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val hasChanges: State<Boolean>,
    private val validation: State<EstablishmentProfileValidationState>
) {
    /**
     * Top app bar actions: the delete button for persisted entries and the save button,
     * enabled only when there are valid changes.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The animation runs whenever `isPersisted.value` changes. Inside the content, `this` is
        // the `AnimatedContentScope` and `it` is the target boolean, and both are forwarded to the
        // helper.
        AnimatedContent<Boolean>(
            targetState = isPersisted.value,
            content = { EstablishmentProfileScreenContent4_1(confirmExamDeleteDialog)(this, it) }
        )
        // `EstablishmentProfileScreenContent4_2_1` is used directly as the `() -> Unit` click
        // handler. It is rebuilt only when `viewModel` changes.
        val onClick = remember<() -> Unit>(viewModel) {
            EstablishmentProfileScreenContent4_2_1(viewModel)
        }
        IconButton(
            onClick = onClick,
            enabled = hasChanges.value && validation.value.isValid,
            content = { Icon(Icons.Default.Check, contentDescription = null) }
        )
    }
}
