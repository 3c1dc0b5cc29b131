/*
 * Sets the list view model's selectedItemId state from the screen argument first, then from the
 * navigator stack.
 */
package vet.inpulse.app.registration.screens.patients

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.update
import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel

// Selects the explicitly requested patient, otherwise follows the detail screen shown next to the list.
private fun syncSelectedItemId(navigator: Navigator, screen: PatientListScreen, viewModel: PatientListViewModel) {
    // Index 1 is the second stacked screen; getOrNull gives null rather than throwing when only
    // one exists.
    val nestedNavigationScreen = navigator.items.getOrNull(1)
    if (screen.selectedPatientId != null) {
        viewModel.selectedItemId.update { screen.selectedPatientId }
    } else if (nestedNavigationScreen == null) {
        viewModel.selectedItemId.update { null }
    } else if (nestedNavigationScreen is PatientProfileScreen) {
        viewModel.selectedItemId.update { nestedNavigationScreen.patientId }
    }
}
