/*
 * Sends NIBP results to the view model only when a record is present and the result list is
 * non-empty, so nothing is sent otherwise.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.RecordItem

internal class MeasurementsUpdater(
    private val viewModel: NibpAcquisitionViewModelImpl
) {
    suspend operator fun invoke(record: RecordItem?, results: List<NibpResultElement>) {
        // A null record or an empty list both skip the update entirely.
        if (record != null && results.isNotEmpty()) {
            viewModel.updateNibpMeasurements(results)
        }
    }
}
