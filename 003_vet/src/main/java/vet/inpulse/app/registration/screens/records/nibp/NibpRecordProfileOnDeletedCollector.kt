/*
 * Pops the navigator once for each value the view model's onDeleted flow emits; collectOnDeleted
 * suspends until that flow ends.
 */
package vet.inpulse.app.registration.screens.records.nibp

import cafe.adriel.voyager.navigator.Navigator
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

private class NibpRecordProfileOnDeletedCollector(
    private val viewModel: NibpRecordProfileViewModel,
    private val navigator: Navigator,
) {
    suspend fun collectOnDeleted() {
        viewModel.onDeleted.collect {
            navigator.pop()
        }
    }
}
