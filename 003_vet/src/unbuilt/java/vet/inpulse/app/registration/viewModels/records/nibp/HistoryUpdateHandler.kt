/*
 * Pushes the result history into the view model's charts, but only for an existing record that has
 * changed.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.RecordItem

internal class HistoryUpdateHandler(private val viewModel: NibpRecordProfileViewModel) :
    suspend (RecordItem?, List<NibpResultElement>, Boolean) -> Unit {
    override suspend fun invoke(
        entity: RecordItem?,
        history: List<NibpResultElement>,
        hasBeenChanged: Boolean
    ) {
        // A null entity or a false change flag skips the update completely, leaving the charts as
        // they were.
        if (entity != null && hasBeenChanged) {
            viewModel.allCharts.updateHistory(history)
        }
    }
}
