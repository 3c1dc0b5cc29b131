/*
 * Passes NIBP results to the view model's history only when a record exists and the result list is
 * non-empty; otherwise the call does nothing.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.RecordItem

internal class HistoryUpdater(
    private val viewModel: NibpAcquisitionViewModelImpl,
) {
    suspend operator fun invoke(
        record: RecordItem?,
        results: List<NibpResultElement>
    ) {
        if (record != null && results.isNotEmpty()) {
            viewModel.updateHistory(results)
        }
    }
}
