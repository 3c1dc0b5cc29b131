/*
 * Shows a floating action button that scales in and out with shouldShowFab and holds a
 * create-new-entity dropdown; the button toggles the menu, and picking an option closes it before
 * passing the view model and option to handleNewEntityButton.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.views.shared.CreateNewEntityDropdown
import vet.inpulse.app.registration.views.shared.CreateNewEntityOption
import vet.inpulse.app.registration.views.shared.MainRegistrationFab

/** [handleNewEntityButton] reacts to an option picked from the create-new-entity dropdown. */
@Composable internal fun RegistrationScreenFabContent(
	shouldShowFab: State<Boolean>,
	viewModel: RegistrationViewModel,
	handleNewEntityButton: (RegistrationViewModel, CreateNewEntityOption) -> Unit,
) {
	// Remembered outside AnimatedVisibility, so the open/closed flag is kept while the button is
	// hidden and reused when it reappears; it starts closed.
	val showCreateButton = remember { mutableStateOf(false) }

	AnimatedVisibility(
		shouldShowFab.value,
		enter = scaleIn(),
		exit  = scaleOut(),
	) {
		// Each expand request flips the flag, so taps alternate between opening and closing the
		// menu.
		MainRegistrationFab(
			modifier        = Modifier,
			expanded        = showCreateButton.value,
			onExpandRequest = { showCreateButton.value = !showCreateButton.value },
		) {
			// The selection lambda is remembered per viewModel; it clears the flag first and then
			// forwards the chosen option.
			CreateNewEntityDropdown(
				expanded       = true,
				horizontalAlignment = Alignment.End,
				onItemSelected = remember(viewModel) { { showCreateButton.value = false; handleNewEntityButton(viewModel, it) } }
			)
		}
	}
}
