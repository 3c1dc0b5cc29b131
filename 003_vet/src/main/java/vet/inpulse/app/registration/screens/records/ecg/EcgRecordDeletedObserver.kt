/*
 * Keeps a collection of the view model's deletion events running while this composable is in
 * composition, popping back one screen for each event.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

@Composable
internal fun EcgRecordDeletedObserver(viewModel: EcgRecordProfileViewModel, navigator: Navigator) {
    // Restarts collection with a fresh collector if the view model or navigator instance changes.
    LaunchedEffect(viewModel, navigator) {
        viewModel.onDeleted.collect(EcgRecordDeletedCollector(navigator))
    }
}
