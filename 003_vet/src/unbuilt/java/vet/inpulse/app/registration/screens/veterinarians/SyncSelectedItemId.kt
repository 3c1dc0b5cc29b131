package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.update
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianListViewModel

// Keeps the list selection in step with the preselected veterinarian or the profile shown in the detail pane
fun VeterinarianListScreen.syncSelectedItemId(
        navigator: Navigator,
        viewModel: VeterinarianListViewModel,
) {
    // Index 1 is the detail pane's screen; getOrNull yields null when only the list is on the
    // stack.
    val detailItem = navigator.items.getOrNull(1)
    when {
        // A preselected id wins over whatever the detail pane shows.
        selectedVeterinarianId != null ->
            viewModel.selectedItemId.update { selectedVeterinarianId }
        detailItem == null ->
            viewModel.selectedItemId.update { null }
        // Any other detail screen leaves the current selection unchanged.
        detailItem is VeterinarianProfileScreen ->
            viewModel.selectedItemId.update { detailItem.vetId }
    }
}
